// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.jface.resource;

import org.eclipse.jface.util.IPropertyChangeListener;

public class FontRegistry {
    /**
     * Ignored here; JFace's registry calls listeners on font changes.
     */
    public void addListener(IPropertyChangeListener listener) {
    }

    public void removeListener(IPropertyChangeListener listener) {
    }
}
