/*
 * Adds to the bundle repository lookups the installation of a bundle or a library from a given
 * file location.
 */
package com.velrerix.server.osgi.provisioning.repository;

import com.velrerix.server.osgi.provisioning.BundleDefinition;
import com.velrerix.server.osgi.provisioning.LibraryDefinition;

import java.io.File;

public interface MutableBundleRepository extends BundleRepository {

    BundleDefinition addBundle(File location);

    LibraryDefinition addLibrary(File location);
}
