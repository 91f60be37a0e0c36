/*
 * Exposes the Bundle-Description header as a plain string through the base class's stored header
 * value, with no parsing or checks of its own.
 */
package com.velrerix.server.osgi.manifest;

import java.util.jar.Attributes;

class BundleDescriptionDelegate extends BaseStringHeaderDelegate {

    private static final String BUNDLE_DESCRIPTION_HEADER_NAME = "Bundle-Description";
    
    public BundleDescriptionDelegate(Attributes mainAttr) {  
        
        super(mainAttr, BUNDLE_DESCRIPTION_HEADER_NAME);
    }

    public String getBundleDescription() {
        return super.getField();
    }
    
    public void setBundleDescription(String bundleDescription) {
        super.setField(bundleDescription);
    }       
}
