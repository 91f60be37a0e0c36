// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.ui.console;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The console view's manager: an added console is initialised, a removed one destroyed. */
public class ConsolePlugin {
    private static final ConsolePlugin PLUGIN = new ConsolePlugin();

    private final List<IConsole> consoles = new CopyOnWriteArrayList<IConsole>();

    private final IConsoleManager manager = new IConsoleManager() {
        public IConsole[] getConsoles() {
            return consoles.toArray(new IConsole[0]);
        }

        public void addConsoles(IConsole[] added) {
            for (IConsole console : added) {
                // Re-adding a console lists and initialises it again; Eclipse skips repeats.
                consoles.add(console);
                ((IOConsole) console).init();
            }
        }

        public void removeConsoles(IConsole[] removed) {
            for (IConsole console : removed) {
                if (consoles.remove(console)) {
                    ((IOConsole) console).destroy();
                }
            }
        }
    };

    public static ConsolePlugin getDefault() {
        return PLUGIN;
    }

    public IConsoleManager getConsoleManager() {
        return manager;
    }
}
