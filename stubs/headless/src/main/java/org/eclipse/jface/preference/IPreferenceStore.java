// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.jface.preference;

import org.eclipse.jface.util.IPropertyChangeListener;

public interface IPreferenceStore {
    boolean getBoolean(String name);

    int getInt(String name);

    void addPropertyChangeListener(IPropertyChangeListener listener);

    void removePropertyChangeListener(IPropertyChangeListener listener);
}
