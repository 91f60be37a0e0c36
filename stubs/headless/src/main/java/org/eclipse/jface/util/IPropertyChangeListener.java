// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.jface.util;

import java.util.EventListener;

public interface IPropertyChangeListener extends EventListener {
    void propertyChange(PropertyChangeEvent event);
}
