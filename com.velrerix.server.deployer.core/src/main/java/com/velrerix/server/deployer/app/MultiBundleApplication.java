package com.velrerix.server.deployer.app;

import com.velrerix.server.deployer.core.ApplicationDeployer;
import com.velrerix.server.deployer.core.CompletableDeploymentContext;
import com.velrerix.server.deployer.core.ContextModuleFactory;
import com.velrerix.server.deployer.core.DeployableFactory;
import com.velrerix.server.deployer.core.DeployableInfo;
import com.velrerix.server.deployer.core.DeployerLogEvent;
import com.velrerix.server.deployer.core.DeploymentArtefact;
import com.velrerix.server.deployer.core.DeploymentContextFactory;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.FatalDeploymentException;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleDeployer;
import com.velrerix.server.deployer.core.ModuleDeployerSet;
import com.velrerix.server.deployer.core.ModuleFactory;
import com.velrerix.server.deployer.core.ModuleInfo;
import com.velrerix.server.deployer.core.internal.AbstractInformedApplicationDeployable;
import com.velrerix.server.deployer.core.internal.ExplodedDirectoryDeploymentArtefact;
import com.velrerix.server.deployer.core.parse.DeployerBundleManifest;
import com.velrerix.server.osgi.framework.BundleInstaller;
import com.velrerix.server.osgi.framework.ImportMergeException;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;
import com.velrerix.server.osgi.manifest.BundleManifestFactory;
import com.velrerix.server.osgi.manifest.parse.FatalParseException;
import com.velrerix.server.serviceability.ffdc.Assert;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;
import com.velrerix.server.serviceability.tracing.TracingService;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * Encapsulates a multi-bundle application, i.e. an application made up of numerous
 * modules taken from the .jar and .war entries of its artefact.
 */
final class MultiBundleApplication extends AbstractInformedApplicationDeployable {

	private static final String MANIFEST_PATH = "/META-INF/MANIFEST.MF";

	private static final LogService LOGGER = LogServiceFactory.getLogService();

	private static final Tracer TRACER = TracerFactory.createTracer(MultiBundleApplication.class);

	private final OsgiFramework osgi;

	private final DeploymentArtefact applicationDeploymentArtefact;

	private final MultiBundleApplicationDescriptor osgiApplicationDescriptor;

	private final List<Module> modules;

	private final ModuleDeployerSet moduleDeployerSet;

	private final List<ModuleDeployer> personalityDeployers = new ArrayList<ModuleDeployer>(1);

	private final ModuleFactory moduleFactory;

	private final ContextModuleFactory contextFactory;

	private final BundleInstaller bundleInstaller;

	private final DeployableFactory libraryFactory;

	private final DeploymentContextFactory deploymentContextFactory;

	private CompletableDeploymentContext deploymentContext;

	private final BundleManifestFactory bundleManifestFactory;

	/**
	 * Initialize this Application.
	 * 
	 * @param osgi the osgi framework.
	 * @param location the underlying location for the application.
	 * @param sourceLocation the location the application was deployed from.
	 * @param deploymentOptions deployment options for the application.
	 * @param moduleDeployerSet the module deployer all modules are to use to transform into personalities.
	 * @param moduleFactory the factory used to construct constituent modules.
	 * @param contextFactory factory used to create the implicit context module.
	 * @param bundleInstaller the installer used to satisfy module import
	 * dependencies by installing constituent bundles.
	 * @param libraryFactory the factory used to construct a deployable for a .lib or .libd if found in the application.
	 * @param deploymentContextFactory used to construct a deployment context.
	 * @param bundleManifestFactory the factory used to construct bundle contents from manifests.
	 * @param tracingService the tracing service.
	 * @throws DeploymentException in the event deployment can not proceed.
	 * @throws UnableToSatisfyDependenciesException in the event module installing is necessary and it fails.
	 */
	public MultiBundleApplication(OsgiFramework osgi, URI location, URI sourceLocation, ApplicationDeployer.DeploymentOptions deploymentOptions,
			ModuleDeployerSet moduleDeployerSet, ModuleFactory moduleFactory, ContextModuleFactory contextFactory,
			BundleInstaller bundleInstaller, DeployableFactory libraryFactory, DeploymentContextFactory deploymentContextFactory, 
			BundleManifestFactory bundleManifestFactory, TracingService tracingService) throws DeploymentException,
			UnableToSatisfyDependenciesException {
		super(sourceLocation, DeployableInfo.Type.MULTI_BUNDLE_APPLICATION, deploymentOptions, osgi, tracingService);
		this.osgi = osgi;
		this.moduleFactory = moduleFactory;
		this.contextFactory = contextFactory;
		this.bundleInstaller = bundleInstaller;
		this.libraryFactory = libraryFactory;
		this.deploymentContextFactory = deploymentContextFactory;
		this.bundleManifestFactory = bundleManifestFactory;
		
		this.applicationDeploymentArtefact = new ExplodedDirectoryDeploymentArtefact(location);
		DeployerBundleManifest manifest;
		Reader manifestReader = createManifestReader();
		try {
			manifest = new DeployerBundleManifest(manifestReader);
		}
		catch (FatalParseException e) {
			LOGGER.log(DeployerLogEvent.APPLICATION_DESCRIPTOR_PARSE_ERROR, e); 
			throw new DeploymentException("Error parsing application manifest", e);
		}
		super.setApplicationManifest(manifest);
		
		MultiBundleApplicationDescriptorParser parser = new MultiBundleApplicationDescriptorParser();
		this.osgiApplicationDescriptor = parser.parse(manifest);
		// Name and version come from the parsed descriptor, not from the artefact's file name.
		super.setName(this.osgiApplicationDescriptor.getSymbolicName());
		super.setVersion(this.osgiApplicationDescriptor.getVersion());
		
		// The reader stays open until the descriptor has been parsed from the manifest. A failure
		// to close it escapes as an unchecked exception.
		try {
			manifestReader.close();
		} catch (IOException e) {
			throw new RuntimeException("Failed to close manifest reader", e);
		}
		// The deployment context and deployer set must be assigned before getModules and the
		// personality loop, because determineModulePersonality reads both.
		deploymentContext = this.deploymentContextFactory.create(this);
		this.moduleDeployerSet = moduleDeployerSet;
		this.modules = getModules(this.osgi, this.moduleFactory, this.applicationDeploymentArtefact);
		
		for (Module module : this.modules) {
			determineModulePersonality(module);
		}
	}

	/** Opens a reader on the manifest in the root of the artefact. */
	private Reader createManifestReader() throws DeploymentException {
		try {
			return this.applicationDeploymentArtefact.getEntry(MANIFEST_PATH).getReader();
		} 
		catch (FatalDeploymentException e) {
			LOGGER.log(DeployerLogEvent.APP_MANIFEST_NOT_FOUND, this.applicationDeploymentArtefact.getFilename()); 
			throw new DeploymentException("Unable to get application manifest for artefact '" 
				+ this.applicationDeploymentArtefact + "'", e);
		}
	}

	/**
	 * Returns a list of the modules that make up this application.  Modules are
	 * the jars or wars at the top level of the artefact; libraries (.lib or .libd)
	 * found there are deployed. If there are no jars or wars, the whole artefact
	 * forms a single module.
	 * 
	 * @param osgi the framework service.
	 * @param moduleFactory the module factory used to create modules for each entry constituting a module.
	 * @param applicationDeploymentArtefact the raw application file.
	 * @return a list of the modules that comprise this application.
	 */
	private List<Module> getModules(OsgiFramework osgi, ModuleFactory moduleFactory, DeploymentArtefact applicationDeploymentArtefact)
			throws DeploymentException, UnableToSatisfyDependenciesException {
				
		// Entries are matched by case-sensitive suffix. For example, a.jar, b.war and c.libd give
		// two modules, and one library is deployed. Other entries are ignored.
		List<Module> modules = new ArrayList<Module>();
		boolean found = false;
		for (DeploymentArtefact.Entry entry : applicationDeploymentArtefact.getContents()) {
			String entryName = entry.getName();
			if (entryName.endsWith(".jar") || entryName.endsWith(".war")) {
				modules.add(moduleFactory.create(this, entry.getDeploymentArtefact().getURI()));
				found = true;
			}
			else if (entryName.endsWith(".lib") || entryName.endsWith(".libd")) {
				// Libraries are deployed right away, during construction, before the application
				// itself deploys. This also happens when no jar or war is found.
				libraryFactory.create(entry.getDeploymentArtefact().getURI(), getSourceUri(), getDeploymentOptions()).deploy();
			}
		}
		
		// With no .jar or .war entry, the whole artefact becomes the single module.
		if (!found) {
			modules.add(moduleFactory.create(this, applicationDeploymentArtefact.getURI()));
		}
		
		return modules;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 *  A multi bundle application is installed as a number of constituent bundles
     */
	@Override
	public void deploy() throws DeploymentException, UnableToSatisfyDependenciesException {
		// Order matters: the context module goes in first so import expansion, transformation and
		// scoping see it. Modules are transformed before scoping and installed before the
		// constraint check, which reads each module's bundle.
		try	{
			createSyntheticContextModule();

			expandImports();

			for (Module module : this.modules) {
				module.transform();
			}

			scope();
			
			for (Module module : this.modules) {
				module.install();
			}

			checkModuleConstraints(true);
			
			// The superclass deploy step runs only after every module bundle is installed and
			// their constraints are satisfied.
			super.deploy();
			
			for (Module module : this.modules) {
				module.deploy();
			}

			// Every module's deploy is started before any is checked, so all modules deploy before
			// the first check can fail.
			for (Module module : this.modules) {
				module.checkDeployed();
			}
			
			super.deployed();
			
			// The context is marked completed only after the whole application reports deployed.
			this.deploymentContext.completed();
		} 
		catch (RuntimeException e) {
			undeployAfterFailedDeploy();
			throw e;
		}
		catch (DeploymentException e) {
			undeployAfterFailedDeploy();
			throw e;
		}
		catch (UnableToSatisfyDependenciesException e) {
			undeployAfterFailedDeploy();
			throw e;
		}
	}

	private void expandImports() throws UnableToSatisfyDependenciesException, DeploymentException {
		
		try {
			// The expansion is done by the constructor; the instance itself is not kept.
			new ApplicationImportExpander(this.modules, this.bundleInstaller.getImportExpander());
		} catch (ImportMergeException e) {
			// A package exported by more than one source is logged and turned into a
			// DeploymentException that names the package and its sources.
			LOGGER.log( 
				DeployerLogEvent.CONFLICTING_PACKAGE_EXPORTS,
				this.osgiApplicationDescriptor.getSymbolicName(), 
				this.osgiApplicationDescriptor.getVersion(),
				e.getConflictingPackageName(),
				e.getSources());
			throw new DeploymentException("Clashing exports of package '"
				+ e.getConflictingPackageName() + "' while expanding imports: " + e.getSources(), e);
		}
	}

	/** Undeploys after a failed deploy, tracing a warning if that fails too. */
	private void undeployAfterFailedDeploy() {
		
		try {
			undeploy();
		}
		catch (Exception e) {
			TRACER.traceWarning("ApplicationUndeploying failed deployment for application '%s' at version '%s' was not successful.",
				this.osgiApplicationDescriptor.getSymbolicName(),
				this.osgiApplicationDescriptor.getVersion());
		}
	}

	/**
	 * Create the synthetic context module for the application and add it in front of the other modules.
	 */
	private void createSyntheticContextModule() throws DeploymentException {
		
		Module module = this.contextFactory.createContext(this.modules, this);
		
		determineModulePersonality(module);
		
		// Index 0 puts the context module first for every later per-module pass.
		this.modules.add(0, module);
	}
	
	/**
	 * Scope the application.
	 * 
	 * @throws DeploymentException in the event scoping fails.
	 */
	private void scope() throws DeploymentException {
			
		new ApplicationScoper(this.modules, this.osgiApplicationDescriptor, this.bundleManifestFactory).scope();
	}

	/**
	 * Check for resolvability of modules in the application.
	 * 
	 * @param diagnose true to log errors and throw if unresolvable.  Otherwise return with false silently.
	 * @return true if success, resolvable, else false.
	 * @throws DeploymentException when the modules cannot be resolved and diagnose is true.
	 * @throws UnableToSatisfyDependenciesException when dependencies cannot be satisfied and diagnose is true.
	 */
	private boolean checkModuleConstraints(boolean diagnose) throws DeploymentException, UnableToSatisfyDependenciesException {
		
		boolean resolvable = false;
		
		// With diagnose false, any failure leaves resolvable false and nothing is logged or
		// thrown.
		try {
			this.bundleInstaller.satisfyConstraints(getBundleArray());
			resolvable = true;
		}
		catch (RuntimeException e) {
			if (diagnose) {
				LOGGER.log(DeployerLogEvent.APPLICATION_RESOLUTION_ERROR, this.osgiApplicationDescriptor.getSymbolicName(), 
					this.osgiApplicationDescriptor.getVersion().toString(), e.getLocalizedMessage());
				throw new DeploymentException("The modules of application '" + this.osgiApplicationDescriptor.getSymbolicName()
					+ "' version '" + this.osgiApplicationDescriptor.getVersion().toString() + "' cannot be resolved, " +
					"reason '" + e.getLocalizedMessage() + "'", e);
			}
		}
		catch (UnableToSatisfyDependenciesException e) {
			if (diagnose) {
				throw e;
			}
		}
		return resolvable;
	}

	/**
	 * One entry per module, in list order, so the context module's bundle comes first once it has
	 * been added.
	 */
	private Bundle[] getBundleArray() {
		List<Bundle> bundleList = new ArrayList<Bundle>();
		for (Module module : this.modules) {
			bundleList.add(module.getBundle());
		}
		return bundleList.toArray(new Bundle[bundleList.size()]);
	}
	
	/**
	 * Find the deployer for the constituent bundle.
	 * 
	 * @param module a Module, a constituent part of an application.
	 */
	private void determineModulePersonality(Module module) {
		
		ModuleDeployer personalityDeployer = this.moduleDeployerSet.determinePersonality(this.deploymentContext, module);
		module.setPersonality(personalityDeployer.createPersonality(this.deploymentContext, module));
		this.personalityDeployers.add(personalityDeployer);
	}
	
    /**
     * Starts every module of the application.
     */
	public void start() throws DeploymentException {
		
		for (Module module : this.modules) {
			module.start();
		}
	}

	/**
	 * Stops every module of the application.
	 */
	public void stop() throws DeploymentException {
		
		for (Module module : this.modules) {
			module.stop();
		}
	}
	
	/**
	 * {@inheritDoc}  
	 */
	@Override
	public void undeploy() throws DeploymentException {
		
		DeploymentException deferredException = null;
		
		// Undeploys in reverse list order, so the context module at index 0 goes last. A failing
		// module does not stop the rest; super.undeploy() still runs.
		for (int ii = this.modules.size() - 1; ii >= 0; ii--) {
			Module module = this.modules.get(ii);
			try {
				module.undeploy();
			}
			catch (DeploymentException e) {
				// Only one exception is rethrown: the one from the failing module with the lowest
				// index, since the loop runs backwards.
				deferredException = e;
			}
		}
		
		super.undeploy();
		
		if (deferredException != null) {
			throw deferredException;
		}
	}

	/**
	 * {@inheritDoc}  
	 */
	@Override
	public Set<ModuleInfo> getModuleInfo() {
		
		// Module instances are added as ModuleInfo. Entries that are equal collapse into one.
		Set<ModuleInfo> moduleInfo = new HashSet<ModuleInfo>(this.modules.size());
		moduleInfo.addAll(this.modules);
		
		return moduleInfo;
	}

	@Override
	public String toString() {
		
		return String.format("%s - %s, %s, %s", this.getClass().getSimpleName(), this.osgiApplicationDescriptor.getSymbolicName(), 
			this.osgiApplicationDescriptor.getVersion().toString(), this.applicationDeploymentArtefact.getURI().toString());
	}

	/**
	 * Refreshes the module with the given unscoped symbolic name, using this application's
	 * module deployer set and a new deployment context.
	 */
	public boolean refresh(String symbolicName, ModuleDeployerSet moduleDeployerSet, CompletableDeploymentContext deploymentContext) throws DeploymentException {

		Assert.isNull(moduleDeployerSet, "non-null moduleDeployerSet");
		Assert.isNull(deploymentContext, "non-null deploymentContext");
		
		// A null symbolic name skips the search and returns false without an error.
		boolean refreshed = false;
		
		if (symbolicName != null) {
			boolean moduleFound = false;
			
			// Matching uses the unscoped name, so callers pass names without any scoping applied.
			// Every matching module is refreshed, and the result reflects only the last match.
			for (Module module : this.modules) {
				String moduleSymbolicName = module.getUnscopedSymbolicName(); 
				if (moduleSymbolicName.equals(symbolicName)) {
					moduleFound = true;
					// Each refresh gets its own newly created deployment context.
					refreshed = module.refresh(symbolicName, this.moduleDeployerSet, this.deploymentContextFactory.create(this));
				}
			}
			
			// An unknown name is logged and then reported as a DeploymentException whose message
			// includes toString().
			if (!moduleFound) {
				LOGGER.log(DeployerLogEvent.MODULE_NOT_FOUND, symbolicName, this);
				throw new DeploymentException("No module with bundle symbolic name '" + symbolicName + "' was found in application '" + this + "'");
			}
		}
				
		return refreshed;
	}

	/**
	 * Applies the change to every module whose unscoped symbolic name equals the given name. It
	 * throws when no module matches.
	 */
	public void updateResource(String symbolicName, URI resourceLocation, String targetPath) throws DeploymentException {
		
		boolean moduleFound = false;
		
		for (Module module : this.modules) {
			String moduleSymbolicName = module.getUnscopedSymbolicName(); 
			if (moduleSymbolicName.equals(symbolicName)) {
				moduleFound = true;
				module.updateResource(symbolicName, resourceLocation, targetPath);
			}
		}
		
		if (!moduleFound) {
			LOGGER.log(DeployerLogEvent.MODULE_NOT_FOUND, symbolicName, this);
			throw new DeploymentException("No module with bundle symbolic name '" + symbolicName + "' was found in application '" + this + "'");
		}
	}

	/**
	 * Deletes from every module whose unscoped symbolic name equals the given name. It throws when
	 * no module matches.
	 */
	public void deleteResource(String symbolicName, String targetPath) throws DeploymentException {
		
		boolean moduleFound = false;
		
		for (Module module : this.modules) {
			String moduleSymbolicName = module.getUnscopedSymbolicName(); 
			if (moduleSymbolicName.equals(symbolicName)) {
				moduleFound = true;
				module.deleteResource(symbolicName, targetPath);
			}
		}
		
		if (!moduleFound) {
			LOGGER.log(DeployerLogEvent.MODULE_NOT_FOUND, symbolicName, this);
			throw new DeploymentException("No module with bundle symbolic name '" + symbolicName + "' was found in application '" + this + "'");
		}
	}
}
