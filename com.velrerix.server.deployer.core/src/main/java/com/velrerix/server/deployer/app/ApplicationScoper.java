/*
 * Rewrites the manifests of an application's modules in place so that their names and exports
 * belong to one scope. scope() makes two passes over the same module list. The first gathers every
 * unscoped symbolic name and every exported package. The second rewrites each manifest, using
 * those sets to decide which imports, required bundles and fragment hosts point inside the
 * application. Gathering first makes the outcome independent of module order, since a module may
 * import from one listed after it.
 */
package com.velrerix.server.deployer.app;

import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.BundleManifest.ExportPackageHeader.PackageExport;
import com.velrerix.server.osgi.manifest.BundleManifest.ImportPackageHeader.PackageImport;
import com.velrerix.server.osgi.manifest.BundleManifest.RequireBundleHeader.RequireBundle;
import com.velrerix.server.osgi.manifest.BundleManifestFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scopes the modules of an application: each symbolic name gets the scope <code>&lt;application&gt;-&lt;version&gt;</code>
 * as its prefix, and each export a mandatory <code>module_scope</code> attribute, which only the imports of the
 * application's modules carry, so that only they see the packages.
 */
final class ApplicationScoper {

    private static final String SCOPE_ATTRIBUTE = "module_scope";

    private final List<Module> modules;

    private final String scope;

    private final BundleManifestFactory bundleManifestFactory;

    ApplicationScoper(List<Module> modules, MultiBundleApplicationDescriptor descriptor, BundleManifestFactory bundleManifestFactory) {
        this.modules = modules;
        // With a descriptor named shop and version 1.0.0 the scope is shop-1.0.0, and a module
        // named a.b becomes shop-1.0.0-a.b.
        this.scope = descriptor.getSymbolicName() + "-" + descriptor.getVersion();
        this.bundleManifestFactory = bundleManifestFactory;
    }

    void scope() throws DeploymentException {
        // Both sets hold names as declared, before any scoping; duplicates collapse, and absent
        // headers are skipped.
        Set<String> symbolicNames = new HashSet<String>();
        Set<String> packages = new HashSet<String>();
        for (Module module : this.modules) {
            BundleManifest manifest = module.getModuleData().getBundleManifest();
            if (manifest.getBundleSymbolicName() != null) {
                symbolicNames.add(manifest.getBundleSymbolicName().getSymbolicName());
            }
            if (manifest.getExportPackageHeader() != null) {
                for (PackageExport packageExport : manifest.getExportPackageHeader().getPackageExports()) {
                    packages.addAll(packageExport.getPackageNames());
                }
            }
        }
        for (Module module : this.modules) {
            scope(module.getModuleData().getBundleManifest(), symbolicNames, packages);
        }
    }

    private void scope(BundleManifest manifest, Set<String> symbolicNames, Set<String> packages) {
        manifest.setModuleScope(this.scope);
        if (manifest.getBundleSymbolicName() != null) {
            manifest.getBundleSymbolicName().setSymbolicName(scoped(manifest.getBundleSymbolicName().getSymbolicName()));
        }
        if (manifest.getExportPackageHeader() != null) {
            StringBuilder exports = new StringBuilder();
            for (PackageExport packageExport : manifest.getExportPackageHeader().getPackageExports()) {
                // Each export keeps its own string form and gains the scope attribute plus a
                // mandatory directive naming it, as in
                // p;module_scope="shop-1.0.0";mandatory:="module_scope". Exports are joined by
                // commas, with none before the first, and the result is parsed again to replace
                // the old header.
                exports.append(exports.length() == 0 ? "" : ",").append(packageExport).append(';').append(SCOPE_ATTRIBUTE).append("=\"")
                    .append(this.scope).append("\";mandatory:=\"").append(SCOPE_ATTRIBUTE).append('"');
            }
            manifest.setExportPackageHeader(this.bundleManifestFactory.parseExportPackageHeader(exports.toString()));
        }
        if (manifest.getImportPackageHeader() != null) {
            manifest.expandPackageLists();
            // Only the first package name of each import is tested, so this loop relies on the
            // package lists having been expanded just above. Imports of packages from outside the
            // application are left untouched.
            for (PackageImport packageImport : manifest.getImportPackageHeader().getPackageImports()) {
                if (packages.contains(packageImport.getPackageNames().get(0))) {
                    packageImport.getAttributes().put(SCOPE_ATTRIBUTE, this.scope);
                }
            }
        }
        if (manifest.getRequireBundleHeader() != null) {
            for (RequireBundle requireBundle : manifest.getRequireBundleHeader().getRequiredBundles()) {
                // The set holds unscoped names, so a match still works after other modules' own
                // names were rewritten earlier in this pass.
                if (symbolicNames.contains(requireBundle.getBundleSymbolicName())) {
                    requireBundle.setBundleSymbolicName(scoped(requireBundle.getBundleSymbolicName()));
                }
            }
        }
        if (manifest.getFragmentHostHeader() != null && symbolicNames.contains(manifest.getFragmentHostHeader().getBundleSymbolicName())) {
            manifest.getFragmentHostHeader().setBundleSymbolicName(scoped(manifest.getFragmentHostHeader().getBundleSymbolicName()));
        }
    }

    private String scoped(String symbolicName) {
        return this.scope + "-" + symbolicName;
    }
}
