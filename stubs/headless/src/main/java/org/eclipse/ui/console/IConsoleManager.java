// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.ui.console;

public interface IConsoleManager {
    IConsole[] getConsoles();

    void addConsoles(IConsole[] consoles);

    void removeConsoles(IConsole[] consoles);
}
