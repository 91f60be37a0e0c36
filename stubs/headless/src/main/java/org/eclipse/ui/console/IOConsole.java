// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.ui.console;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class IOConsole implements IConsole {
    private String name;

    /**
     * Only the name is kept; Eclipse's also keeps type and image.
     */
    public IOConsole(String name, String consoleType, ImageDescriptor imageDescriptor, boolean autoLifecycle) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public IOConsoleOutputStream newOutputStream() {
        return new IOConsoleOutputStream(this);
    }

    public void activate() {
    }

    public final void destroy() {
        dispose();
    }

    protected void init() {
    }

    protected void dispose() {
    }

    /**
     * These setters do nothing here, unlike Eclipse's.
     */
    public void setConsoleWidth(int width) {
    }

    public void setWaterMarks(int low, int high) {
    }

    public void setTabWidth(int tabWidth) {
    }

    public void setFont(Font font) {
    }

    public void setBackground(Color background) {
    }
}
