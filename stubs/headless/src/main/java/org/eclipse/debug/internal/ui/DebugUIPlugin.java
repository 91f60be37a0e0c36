// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.debug.internal.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/** Debug UI preferences as a fresh workspace has them: every boolean false, every number 0. */
public class DebugUIPlugin {
    private static final DebugUIPlugin PLUGIN = new DebugUIPlugin();

    private final IPreferenceStore store = new IPreferenceStore() {
        public boolean getBoolean(String name) {
            return false;
        }

        public int getInt(String name) {
            return 0;
        }

        // Dropped: no change is ever reported, unlike the Eclipse store.
        public void addPropertyChangeListener(IPropertyChangeListener listener) {
        }

        public void removePropertyChangeListener(IPropertyChangeListener listener) {
        }
    };

    public static DebugUIPlugin getDefault() {
        return PLUGIN;
    }

    public IPreferenceStore getPreferenceStore() {
        return store;
    }

    public static Color getPreferenceColor(String type) {
        return null;
    }

    public static Display getStandardDisplay() {
        return Display.getDefault();
    }
}
