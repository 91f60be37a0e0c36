// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.ui.statushandlers;

import org.eclipse.core.runtime.IStatus;

/** The workbench's status handling: a status handled, logged or shown, shows on standard error. */
public class StatusManager {
    public static final int LOG = 0x01;
    public static final int SHOW = 0x02;

    private static final StatusManager MANAGER = new StatusManager();

    public static StatusManager getManager() {
        return MANAGER;
    }

    public void handle(IStatus status, int style) {
        System.err.println(status);
    }
}
