/*
 * Keeps Bundle-ManifestVersion as an int next to the base class's string field. The default is 1
 * when the header is absent.
 */
package com.velrerix.server.osgi.manifest;

import java.util.jar.Attributes;

class BundleManifestVersionDelegate extends BaseStringHeaderDelegate {

    private static final String BUNDLE_MANIFEST_VERSION_HEADER_NAME = "Bundle-ManifestVersion";
    
    private static final int DEFAULT_BUNDLE_MANIFEST_VERSION = 1;
    
    private int bundleManifestVersion = DEFAULT_BUNDLE_MANIFEST_VERSION;
    
    public int getBundleManifestVersion() {
		return bundleManifestVersion;
	}

	/**
	 * Both forms are updated, so the written header matches the int: 2 is stored as "2".
	 */
	public void setBundleManifestVersion(int bundleManifestVersion) {
		super.setField(Integer.toString(bundleManifestVersion)); 
		this.bundleManifestVersion = bundleManifestVersion;
	}

	public BundleManifestVersionDelegate(Attributes mainAttr) {
        
        super(mainAttr, BUNDLE_MANIFEST_VERSION_HEADER_NAME);
        
        // Attempt to parse a value for bundle manifest version.
        if (getField() != null) {
            // "2" parses to 2. A value that is not an integer throws NumberFormatException out of
            // the constructor.
            bundleManifestVersion = Integer.parseInt(getField());
        }
    }
    
}
