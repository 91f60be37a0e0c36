/*
 * Stores library definitions in a caching location table by reducing each to its absolute path and
 * rebuilding it from that path with the library factory.
 */
package com.velrerix.server.osgi.provisioning.repository;

import com.velrerix.server.osgi.provisioning.LibraryDefinition;
import com.velrerix.server.osgi.provisioning.support.LibraryDefinitionFactory;

import java.io.File;

final class LibraryDefinitionTable extends CachingLocationTable<LibraryDefinition> {

    public LibraryDefinitionTable(File cacheFile, long repositoryAge) {
        super(false, cacheFile, repositoryAge);
    }

    /** {@inheritDoc} */
    @Override
    protected LibraryDefinition fromLocation(String location) {        
        return LibraryDefinitionFactory.createLibraryDefinition(new File(location));
    }

    /** {@inheritDoc} */
    @Override
    protected String toLocation(LibraryDefinition definition) {        
        // The absolute path lets fromLocation recreate the same file regardless of the working
        // directory.
        return definition.getLocation().getAbsolutePath();
    }
}
