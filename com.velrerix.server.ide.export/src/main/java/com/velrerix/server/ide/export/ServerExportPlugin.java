/*
 * Eclipse UI plugin class whose static helper loads image descriptors from this bundle's icons
 * folder.
 */
package com.velrerix.server.ide.export;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ServerExportPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID="com.velrerix.server.ide.export";
	
    /**
     * Return the image definition for a particular path
     */
    public static ImageDescriptor getImageDescriptor(String path) {
       // Prefixes icons/ to the caller's relative path, so passing "export.gif" resolves
       // icons/export.gif inside the bundle named by PLUGIN_ID.
       return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID,
               "icons/" + path);
    }
}
