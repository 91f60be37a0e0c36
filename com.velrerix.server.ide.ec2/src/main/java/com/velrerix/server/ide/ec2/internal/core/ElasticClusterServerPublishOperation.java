package com.velrerix.server.ide.ec2.internal.core;

import com.amazonaws.eclipse.wtp.ZipFileFactory;
import com.velrerix.server.ide.facet.core.FacetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleFile;
import org.eclipse.wst.server.core.model.IModuleFolder;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;
import org.eclipse.wst.server.core.model.PublishOperation;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.springframework.beans.factory.xml.NamespaceHandlerResolver;
import org.springframework.ide.eclipse.beans.core.internal.model.namespaces.DelegatingNamespaceHandlerResolver;
import org.springframework.ide.eclipse.core.java.JdtUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

/**
 * @see PublishOperation
 */
public class ElasticClusterServerPublishOperation extends PublishOperation {

	private int kind;

	private int deltaKind;

	private IModule[] modules;

	private ElasticClusterServerBehaviour behaviour;

	/**
	 * Creates a publishing operation to publish to the given instance
	 * @param behaviour a server behaviour
	 * @param kind the kind of publish operation to undertake (full, incremental, auto, clean)
	 * @param module the module that needs to be published by this operation
	 * @param deltaKind the nature to the publish required (no change, add, change, remove)
	 */
	public ElasticClusterServerPublishOperation(ElasticClusterServerBehaviour behaviour, int kind, IModule[] module, int deltaKind) {
		super("Publish to server", "Publish module to SpringSource dm Server");
		this.behaviour = behaviour;
		this.kind = kind;
		this.modules = module;
		this.deltaKind = deltaKind;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.wst.server.core.model.PublishOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	public void execute(final IProgressMonitor monitor, final IAdaptable info) throws CoreException {

		boolean shouldRedeploy = false;

		List<IStatus> status = new ArrayList<IStatus>();

		// Only a single-module path is published here; for a child path the parent's resources are
		// left alone and only the jars below are handled.
		if (modules.length == 1) {
			shouldRedeploy = publishModule(modules[0], status, monitor);
		}

		boolean shouldRedeployChild = false;

		// Assumes a non-empty module array; an empty one fails here with an index error.
		IProject project = modules[0].getProject();

		// Bundle and PAR projects are deployed as a whole, so child modules are only pushed as
		// WEB-INF/lib jars for other projects such as web modules.
		if (!FacetUtils.isBundleProject(project) && !FacetUtils.isParProject(project) && null != ElasticClusterServerUtils.getServer(behaviour).getChildModules(this.modules)) {
			for (IModule module : ElasticClusterServerUtils.getServer(behaviour).getChildModules(this.modules)) {
				boolean published = publishJar(module, status, monitor);
				if (published) {
					shouldRedeployChild = true;
				}
			}
		}

		// One redeploy of the top module covers both its own changes and any child jar that was
		// copied or removed.
		if (shouldRedeploy || shouldRedeployChild) {
			behaviour.getServerDeployer().redeploy(modules[0]);
		}

		// Upload errors on a started server are returned and leave the module to be published
		// again; a stopped server gets every module from the deployer when it starts.
		if (!status.isEmpty() && ElasticClusterServerUtils.getServer(behaviour).getServer().getServerState() == IServer.STATE_STARTED) {
			throw new CoreException(new MultiStatus("com.velrerix.server.ide.aws.core", 0, status.toArray(new IStatus[status.size()]), "Unable to publish to cluster", null));
		}
		this.behaviour.onModulePublishStateChange(modules, IServer.PUBLISH_STATE_NONE);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.wst.server.core.model.PublishOperation#getKind()
	 */
	public int getKind() {
		return REQUIRED;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.wst.server.core.model.PublishOperation#getOrder()
	 */
	public int getOrder() {
		return 0;
	}

	/**
	 * Returns true when the file cannot be a Spring configuration: no model, no root element, an
	 * unknown namespace, or any failure while reading it. Returns false for the beans namespace or
	 * a namespace with a resolvable handler.
	 */
	private boolean checkIfSpringConfigurationFile(IFile file) {
		IStructuredModel model = null;
		try {
			model = StructuredModelManager.getModelManager().getExistingModelForRead(file);
			if (model == null) {
				model = StructuredModelManager.getModelManager().getModelForRead(file);
			}

			if (model == null) {
				return true;
			}
			IDOMDocument document = ((DOMModelImpl) model).getDocument();
			if (document == null || document.getDocumentElement() == null) {
				return true;
			}
			String namespaceUri = document.getDocumentElement().getNamespaceURI();
			if ("http://www.springframework.org/schema/beans".equals(namespaceUri)) {
				return false;
			}
			else {
				NamespaceHandlerResolver resolver = new DelegatingNamespaceHandlerResolver(JdtUtils.getClassLoader(file.getProject(),
						null), null);
				if (null == resolver.resolve(namespaceUri)) {
					return true;
				}
			}
			return false;
		}
		catch (Exception e) {
			return true;
		}
		finally {
			if (model != null) {
				model.releaseFromRead();
			}
			model = null;
		}
	}

	/**
	 * Walks a delta tree and reports whether every changed file matches the static patterns; every
	 * visited file is collected into files so it can be refreshed later. A folder counts as static
	 * only when all its affected children do.
	 */
	private boolean onlyStaticResources(IModuleResourceDelta delta, Set<IModuleFile> files) {

		if (delta.getModuleResource() instanceof IModuleFolder) {
			for (IModuleResourceDelta child : delta.getAffectedChildren()) {
				if (!onlyStaticResources(child, files)) {
					return false;
				}
			}

			return true;
		}

		if (delta.getModuleResource() instanceof IModuleFile) {
			files.add((IModuleFile) delta.getModuleResource());
		}

		String name = delta.getModuleResource().getName();

		// An XML file that looks like Spring configuration forces a redeploy, whatever the
		// patterns say.
		if (name.endsWith(".xml")) {
			IFile file = (IFile) delta.getModuleResource().getAdapter(IFile.class);
			if (!checkIfSpringConfigurationFile(file)) {
				// XML files might contain application configuration that has to be parsed by the server
				return false;
			}
		}

		boolean isStatic = false;

		AntPathMatcher matcher = new AntPathMatcher();

		// Patterns are comma-separated and the last match wins; a leading "!" excludes. For
		// example, with "*.html,!secret.html", "secret.html" is not static and "a.html" is. A name
		// that no pattern matches is not static.
		for (String pattern : StringUtils.delimitedListToStringArray(ElasticClusterServerUtils.getServer(behaviour).getStaticFilenamePatterns(), ",")) {
			if (pattern.startsWith("!") && matcher.match(pattern.substring(1), name)) {
				isStatic = false;
			}
			else if (matcher.match(pattern, name)) {
				isStatic = true;
			}
		}

		return isStatic;
	}

	/**
	 * Copies one child module as a jar into the parent's WEB-INF/lib. Returns true when the parent
	 * should be redeployed, which includes a failed copy.
	 */
	private boolean publishJar(IModule m, List<IStatus> status, IProgressMonitor monitor) throws CoreException {
		IPath deployPaths = behaviour.getModuleDeployDirectory(modules[0]).append("WEB-INF").append("lib");
		IPath destPath = deployPaths.append(m.getName() + ".jar");

		// A clean publish deletes the old jar first and then republishes it; a removal deletes it
		// and stops there.
		if (kind == IServer.PUBLISH_CLEAN || deltaKind == ServerBehaviourDelegate.REMOVED) {
			try {
				((ServerCluster)behaviour.getCluster()).delete(destPath.toString());
			}
			catch (Exception e) {
				status.add(new Status(IStatus.ERROR, "com.velrerix.server.ide.aws.core",
					"Unable to publish to cluster: "+e.getMessage(), e ));;
			}

			if (deltaKind == ServerBehaviourDelegate.REMOVED) {
				// Return true so that the parent module gets redeployed, unless the parent itself
				// is the module removed
				return modules.length > 1;
			}
		}

		// Don't bother unless the kind or the resources have changed
		if (!(kind == IServer.PUBLISH_CLEAN || kind == IServer.PUBLISH_FULL)) {
			IModuleResourceDelta[] deltas = behaviour.getPublishedResourceDelta(new IModule[] { modules[0], m });
			if (deltas == null || deltas.length == 0) {
				return false;
			}
		}

		File moduleArchive = null;
		try {
			// The whole child module is zipped, not only its changed files, because the jar
			// replaces the remote copy completely.
			List<IModuleResource> changedResources = recursivelyFindAllModuleResources(behaviour.getResources(new IModule[] {
				m
			}));

			ZipFileFactory zipFileFactory = new ZipFileFactory();
			moduleArchive = zipFileFactory.createZipFile(m, changedResources, monitor);
			
			((ServerCluster)behaviour.getCluster()).publishFile(moduleArchive, destPath.toString());
			
		}
		catch (Exception e) {
			status.add(new Status(IStatus.ERROR, "com.velrerix.server.ide.aws.core",
				"Unable to publish to cluster: "+e.getMessage(), e ));;
			return true;
		}
		finally {
			// Clean up our temp file
			if (moduleArchive != null) {
				moduleArchive.delete();
			}
		}

		return true;
	}

	/**
	 * Returns true when the running server must redeploy the module. A removal undeploys right
	 * away instead and returns false.
	 */
	private boolean publishModule(IModule module, List<IStatus> status, IProgressMonitor monitor) throws CoreException {

		// Is this a removal?
		if (deltaKind == ServerBehaviourDelegate.REMOVED) {
			if (ElasticClusterServerUtils.getServer(behaviour).getServer().getServerState() == IServer.STATE_STARTED) {
				behaviour.getServerDeployer().undeploy(new IModule[] {
					module
				});
			}
			return false;
		}

		// Incremental publish: only the changed files are zipped and unpacked over the remote
		// module directory.
		if (!(kind == IServer.PUBLISH_CLEAN || kind == IServer.PUBLISH_FULL)) {
			// Not performing a FULL or CLEAN publish so attempt to leverage the delta framework

			IModuleResourceDelta[] deltas = behaviour.getPublishedResourceDelta(modules);

			// Only publish if there are changes
			if (deltas.length > 0) {

				File moduleArchive = null;
				try {
					List<IModuleResource> changedResources = recursivelyFindAllChangedResources(deltas);

					ZipFileFactory zipFileFactory = new ZipFileFactory();
					moduleArchive = zipFileFactory.createZipFile(module, changedResources, monitor);
					
					behaviour.getCluster().publish(moduleArchive, behaviour.getModuleDeploySubDirectory(module).toString());
					
				}
				catch (Exception e) {
					status.add(new Status(IStatus.ERROR, "com.velrerix.server.ide.aws.core",
						"Unable to publish to cluster: "+e.getMessage(), e ));;
				}
				finally {
					// Clean up our temp file
					if (moduleArchive != null) {
						moduleArchive.delete();
					}
				}
			}

			// No redeploy needed if the server is not started or nothing has changed
			if (ElasticClusterServerUtils.getServer(behaviour).getServer().getServerState() != IServer.STATE_STARTED || deltaKind == ServerBehaviourDelegate.NO_CHANGE) {
				return false;
			}

			Set<IModuleFile> files = new HashSet<IModuleFile>();

			// Every delta is still visited so that files gathers all changed files.
			boolean onlyStatics = true;

			for (IModuleResourceDelta d : deltas) {
				if (!onlyStaticResources(d, files)) {
					onlyStatics = false;
				}
			}

			// if only static resouces are updated then we dont need to
			// republish the entire module
			// as we have already published the updated static resources we
			// only
			// need to notify
			// the running server that the resoures have changed
			if (!onlyStatics) {
				return true;
			}

			// Static changes are pushed file by file instead of redeploying the whole module.
			for (IModuleFile file : files) {
				behaviour.getServerDeployer().refreshStatic(module, file);
			}

		}

		// FULL or CLEAN publish has been requested so republish
		// all resources of the module
		else {

			// Just get all the resources for the module and publish those
			IModuleResource[] resources = behaviour.getResources(modules);

			File moduleArchive = null;
			try {
				List<IModuleResource> changedResources = recursivelyFindAllModuleResources(resources);

				ZipFileFactory zipFileFactory = new ZipFileFactory();
				moduleArchive = zipFileFactory.createZipFile(module, changedResources, monitor);
				
				behaviour.getCluster().publish(moduleArchive, behaviour.getModuleDeploySubDirectory(module).toString());
			
			}
			catch (Exception e) {
				status.add(new Status(IStatus.ERROR, "com.velrerix.server.ide.aws.core",
					"Unable to publish to cluster: "+e.getMessage(), e ));;
			}
			finally {
				// Clean up our temp file
				if (moduleArchive != null) {
					moduleArchive.delete();
				}
			}

			// If the server is running then we really need to redeploy to make
			// sure module code is picked up
			if (ElasticClusterServerUtils.getServer(behaviour).getServer().getServerState() != IServer.STATE_STARTED) {
				return false;
			}
			else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Deltas of removed resources are skipped, including whole removed folders, so remote copies
	 * of deleted files are never removed. A null input gives an empty list.
	 */
	protected static List<IModuleResource> recursivelyFindAllChangedResources(IModuleResourceDelta deltas[]) {

		List<IModuleResource> results = new ArrayList<IModuleResource>();

		if (deltas == null) {
			return results;
		}

		for (IModuleResourceDelta delta : deltas) {

			// Deleted files are ignored since they wont be in the zip
			if (delta.getKind() == IModuleResourceDelta.REMOVED) {
				continue;
			}

			IModuleResource resource = delta.getModuleResource();

			if (resource instanceof IModuleFile) {
				results.add(resource);
			}
			else if (resource instanceof IModuleFolder) {
				results.addAll(recursivelyFindAllChangedResources(delta.getAffectedChildren()));
			}
		}

		return results;
	}

	/**
	 * Flattens folders into their files only; empty folders produce no entries. A null input gives
	 * an empty list.
	 */
	protected static List<IModuleResource> recursivelyFindAllModuleResources(IModuleResource resources[]) {
		List<IModuleResource> results = new ArrayList<IModuleResource>();

		if (resources == null) {
			return results;
		}

		for (IModuleResource resource : resources) {
			if (resource instanceof IModuleFolder) {
				IModuleFolder folder = (IModuleFolder) resource;
				results.addAll(recursivelyFindAllModuleResources(folder.members()));
			}
			if (resource instanceof IModuleFile) {
				results.add(resource);
			}
		}

		return results;
	}
}
