/*
 * Exposes the Bundle-DocURL header as a plain string through the base class's stored field; the
 * value is neither parsed nor checked as a URL.
 */
package com.velrerix.server.osgi.manifest;

import java.util.jar.Attributes;

class BundleDocUrlDelegate extends BaseStringHeaderDelegate {

    private static final String BUNDLE_DOCURL_HEADER_NAME = "Bundle-DocURL";
    
    public BundleDocUrlDelegate(Attributes mainAttr) {  
        
        super(mainAttr, BUNDLE_DOCURL_HEADER_NAME);
    }

    public String getBundleDocURL() {
        return super.getField();
    }
    
    public void setBundleDocURL(String bundleDocURL) {
        super.setField(bundleDocURL);
    }        
}
