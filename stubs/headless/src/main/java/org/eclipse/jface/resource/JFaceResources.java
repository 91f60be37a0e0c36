// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.jface.resource;

import org.eclipse.swt.graphics.Font;

/** No fonts without a display: getFont answers null, which keeps the console's default font. */
public class JFaceResources {
    private static final FontRegistry REGISTRY = new FontRegistry();

    public static FontRegistry getFontRegistry() {
        return REGISTRY;
    }

    public static Font getFont(String symbolicName) {
        return null;
    }
}
