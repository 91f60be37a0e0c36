package com.velrerix.server.osgi.provisioning.repository;

import com.velrerix.server.osgi.provisioning.BundleDefinition;
import com.velrerix.server.osgi.provisioning.support.BundleDefinitionFactory;

import java.io.File;

/**
 * A cache table that stores bundle definitions as absolute file paths and rebuilds them from
 * those paths. A bundle added again at the same location replaces the one there.
 */
final class BundleDefinitionTable extends CachingLocationTable<BundleDefinition> {

    BundleDefinitionTable(File cacheFile, long repositoryAge) {
        super(true, cacheFile, repositoryAge);
    }

    @Override
    protected BundleDefinition fromLocation(String location) {
        return BundleDefinitionFactory.createBundleDefinition(new File(location));
    }

    @Override
    protected String toLocation(BundleDefinition definition) {
        // An absolute path, so fromLocation rebuilds the same file whatever the working directory.
        return definition.getLocation().getAbsolutePath();
    }
}
