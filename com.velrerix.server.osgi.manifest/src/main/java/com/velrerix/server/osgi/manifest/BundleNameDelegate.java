/*
 * Exposes the Bundle-Name header as a plain string through the base class's stored field, without
 * validation.
 */
package com.velrerix.server.osgi.manifest;

import java.util.jar.Attributes;

class BundleNameDelegate extends BaseStringHeaderDelegate {

    private static final String BUNDLE_NAME_HEADER_NAME = "Bundle-Name";
    
    public BundleNameDelegate(Attributes mainAttr) {    
        
        super(mainAttr, BUNDLE_NAME_HEADER_NAME);
    }
    
	public String getBundleName() {
        return super.getField();
    }
    
    public void setBundleName(String bundleName) {
        super.setField(bundleName);
    }     
}
