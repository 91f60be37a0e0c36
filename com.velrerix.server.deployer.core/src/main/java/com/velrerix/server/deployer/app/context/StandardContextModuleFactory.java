/*
 * Builds a synthetic context bundle for an application. It writes a manifest into a fresh
 * directory under the Context work area, turns that directory into a Module through the module
 * factory, and sets that module as the context of each given module. The manifest declares the
 * symbolic name name-synthetic.context, the application's version, manifest version 2 and the
 * module scope name-version. It also imports each module that has an unscoped symbolic name, plus
 * the Spring DM context package. The directory is deleted when createContext returns or throws, so
 * the module factory must read it within its own create call.
 */
package com.velrerix.server.deployer.app.context;

import com.velrerix.server.common.math.Version;
import com.velrerix.server.deployer.core.ContextModuleFactory;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.FatalDeploymentException;
import com.velrerix.server.deployer.core.InformedDeployable;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleFactory;
import com.velrerix.server.deployer.core.internal.DeployArea;
import com.velrerix.server.io.core.PathReference;
import com.velrerix.server.osgi.framework.BundleInstaller;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.BundleManifest.ImportBundleHeader.BundleImport;
import com.velrerix.server.osgi.manifest.BundleManifest.ImportPackageHeader.PackageImport;
import com.velrerix.server.osgi.manifest.BundleManifestFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Standard implementation for {@link ContextModuleFactory}.
 */
final class StandardContextModuleFactory implements ContextModuleFactory {
	private static final int SYNTHETIC_BUNDLE_MANIFEST_VERSION = 2;

	private static final String WORK_AREA_NAME = "Context";

	private static final String SYNTHETIC_CONTEXT_SUFFIX = "-synthetic.context";

    private static final Tracer TRACER = TracerFactory.createTracer(StandardContextModuleFactory.class);

	private final DeployArea deployArea;

	private final BundleManifestFactory bundleManifestFactory;

	private final ModuleFactory moduleFactory;

	StandardContextModuleFactory(DeployArea deployArea, BundleManifestFactory bundleManifestFactory,
			BundleInstaller bundleInstaller, ModuleFactory moduleFactory) {
		// All synthetic bundle directories go into this Context work area rather than the deploy
		// area passed in.
		this.deployArea = deployArea.createWorkArea(WORK_AREA_NAME, true);
		this.bundleManifestFactory = bundleManifestFactory;
		this.moduleFactory = moduleFactory;
	}

	/**
	 * {@inheritDoc}
	 */
	public Module createContext(Collection<Module> modules, InformedDeployable informedDeployable) throws DeploymentException {

		// Example: an application named shop whose version prints as 1.0.0 gets the symbolic name
		// shop-synthetic.context, the directory shop-1.0.0-synthetic.context and the scope
		// shop-1.0.0.
		StringBuffer contextBundleName = new StringBuffer(informedDeployable.getName());
		contextBundleName.append(SYNTHETIC_CONTEXT_SUFFIX);

		// Including the version in the directory name gives two versions of the same application
		// separate directories in the work area.
		StringBuffer contextDirectoryName = new StringBuffer(informedDeployable.getName());
		contextDirectoryName.append("-");
		contextDirectoryName.append(informedDeployable.getVersion());
		contextDirectoryName.append(SYNTHETIC_CONTEXT_SUFFIX);

		PathReference bundleDir = deployArea.createDirectory(contextDirectoryName.toString());
		try {
			PathReference manifestFile = bundleDir.newChild("META-INF/MANIFEST.MF");

			manifestFile.createFile();

			Writer manifestWriter;
			try {
				// An IOException here becomes a FatalDeploymentException and ends the deployment;
				// the finally block still removes the directory.
				manifestWriter = new FileWriter(manifestFile.toFile());
			} catch (IOException e) {
				throw new FatalDeploymentException("Unable to write manifest of synthetic context bundle", e);
			}

			BundleManifest bundleManifest = bundleManifestFactory.createBundleManifest();
			bundleManifest.setBundleSymbolicName(bundleManifestFactory.createBundleSymbolicName(contextBundleName.toString()));
			bundleManifest.setBundleVersion(informedDeployable.getVersion().toString());
			bundleManifest.setBundleManifestVersion(SYNTHETIC_BUNDLE_MANIFEST_VERSION);
			StringBuffer contextScope = new StringBuffer(informedDeployable.getName());
			contextScope.append("-");
			contextScope.append(informedDeployable.getVersion());
			bundleManifest.setModuleScope(contextScope.toString());
			// The imports depend only on the modules, not on the headers set above, so this call
			// could move without changing the result.
			computeContextImports(modules, bundleManifest, informedDeployable.getName(), informedDeployable.getVersion());

			bundleManifest.write(manifestWriter);

			try {
				// A failure to close is only traced, not thrown, so the context is still created.
				manifestWriter.close();
			} catch (IOException e) {
			    TRACER.traceError("Problem closing manifest output stream", e);
			}

			TRACER.traceInfo("Synthetic context bundle manifest for application '%s' version '%s':\n%s", informedDeployable.getName(), informedDeployable.getVersion().toString(), bundleManifest);

			// The module factory receives the directory URI while the manifest still exists on
			// disk. Every module is then given this one context instance.
			Module context = this.moduleFactory.create(informedDeployable, bundleDir.toURI());
			for (Module module : modules) {
				module.setContext(context);
			}

			return context;
		} finally {
			// This runs on success and on every exception, so the synthetic directory never
			// outlives the call.
			bundleDir.delete(true);
		}
	}

	private void computeContextImports(Collection<Module> modules, BundleManifest bundleManifest, String applicationName,
			Version applicationVersion) throws DeploymentException {
		// The capacity of 1 is only a sizing hint. The list gets one import per module with a
		// non-null unscoped symbolic name; for example, three modules with one null name yield two
		// imports.
		List<BundleImport> syntheticBundleImports = new ArrayList<BundleImport>(1);

		// Make bundle dependencies to all bundles inside the application
		for (Module module : modules) {
			String bundleSymbolicName = module.getUnscopedSymbolicName();
			if(bundleSymbolicName != null) {
				syntheticBundleImports.add(this.bundleManifestFactory.createBundleImport(bundleSymbolicName));
			}
		}
		// With no named modules, the Import-Bundle header is left unset rather than written empty.
		if(syntheticBundleImports.size() > 0) {
			bundleManifest.setImportBundleHeader(this.bundleManifestFactory.createImportBundleHeader(syntheticBundleImports));
		}

		// Make package dependency on Spring DM
		List<PackageImport> syntheticImports = new ArrayList<PackageImport>(1);
		// This package import is added whatever the modules are, so the manifest always carries an
		// Import-Package header naming the Spring DM context package.
		PackageImport dmContextPackageImport = this.bundleManifestFactory.createPackageImport();
		dmContextPackageImport.getPackageNames().add("org.springframework.osgi.context");
		syntheticImports.add(dmContextPackageImport);
		bundleManifest.setImportPackageHeader(this.bundleManifestFactory.createImportPackageHeader(syntheticImports));
	}
}
