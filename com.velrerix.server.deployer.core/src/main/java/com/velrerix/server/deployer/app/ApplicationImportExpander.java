/*
 * Gathers the bundle manifest of each module of an application, in the list's order, and hands
 * them all together to the import expander, so the expansion sees every module of the application
 * at once. All the work happens in the constructor and the instance keeps no state; an
 * ImportMergeException or UnableToSatisfyDependenciesException reaches the caller.
 */
package com.velrerix.server.deployer.app;

import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.osgi.framework.ImportExpander;
import com.velrerix.server.osgi.framework.ImportMergeException;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;
import com.velrerix.server.osgi.manifest.BundleManifest;

import java.util.ArrayList;
import java.util.List;

/**
 * Expands the <code>Import-Bundle</code> headers of an application's modules, taking the bundles they import first
 * from the application itself.
 */
final class ApplicationImportExpander {

    ApplicationImportExpander(List<Module> modules, ImportExpander importExpander) throws ImportMergeException,
        UnableToSatisfyDependenciesException {
        List<BundleManifest> manifests = new ArrayList<BundleManifest>();
        for (Module module : modules) {
            manifests.add(module.getModuleData().getBundleManifest());
        }
        importExpander.expandImports(manifests);
    }
}
