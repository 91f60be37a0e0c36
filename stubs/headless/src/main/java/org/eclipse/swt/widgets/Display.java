// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.swt.widgets;

/** The one display; with no UI thread, asyncExec runs the runnable at once. */
public class Display {
    private static final Display DEFAULT = new Display();

    public static Display getDefault() {
        return DEFAULT;
    }

    public void asyncExec(Runnable runnable) {
        runnable.run();
    }
}
