// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.ui.console;

import java.io.IOException;

/** What is written shows on standard output, after the console's name. */
public class IOConsoleOutputStream {
    private final IOConsole console;

    IOConsoleOutputStream(IOConsole console) {
        this.console = console;
    }

    public synchronized void write(String text) throws IOException {
        System.out.print("(" + console.getName() + ") " + text);
    }

    public void setActivateOnWrite(boolean activateOnWrite) {
    }
}
