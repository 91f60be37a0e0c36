// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.jface.util;

import java.util.EventObject;

public class PropertyChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String property;

    public PropertyChangeEvent(Object source, String property, Object oldValue, Object newValue) {
        super(source);
        // Old and new values are dropped, unlike JFace's event.
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
