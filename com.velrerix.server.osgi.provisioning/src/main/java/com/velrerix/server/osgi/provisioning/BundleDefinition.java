package com.velrerix.server.osgi.provisioning;

import com.velrerix.server.osgi.manifest.BundleManifest;

/**
 * A bundle (a JAR or an exploded directory) and its manifest. Definitions are equal when their
 * locations are.
 */
public interface BundleDefinition extends Definition {

    BundleManifest getManifest();
}
