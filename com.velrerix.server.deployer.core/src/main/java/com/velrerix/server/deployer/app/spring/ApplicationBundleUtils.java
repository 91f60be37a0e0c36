/*
 * Reads a bundle's Module-Type manifest header, folding an absent header and an empty one into a
 * single null result.
 */
package com.velrerix.server.deployer.app.spring;

import org.osgi.framework.Bundle;

/**
 * Application bundle utilities
 * 
 */
public final class ApplicationBundleUtils {

    public static String getModuleType(Bundle bundle) {
        String type = (String) bundle.getHeaders().get("Module-Type");
        return (type != null && type.length() != 0 ? type : null);
    }

}
