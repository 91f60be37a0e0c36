/*
 * Deploys server modules to an elastic cluster in two stages. deploy zips each module's resources
 * into a temporary archive, publishes it to the cluster under the module's deploy subdirectory,
 * and then deletes the archive. For projects that are neither bundle nor PAR projects, it also
 * zips each child module as a jar into the parent's WEB-INF/lib. After that it hands all modules
 * to the inherited deploy. Any failure while publishing is logged and shown to the user instead of
 * being thrown. The overridden hooks read artefact order, children and publish state from the
 * server that ElasticClusterServerUtils resolves from the same behaviour.
 */
package com.velrerix.server.ide.ec2.internal.core;

import com.amazonaws.eclipse.wtp.ZipFileFactory;
import com.velrerix.server.ide.facet.core.FacetUtils;
import com.velrerix.server.ide.runtime.core.IServerDeployer;
import com.velrerix.server.ide.runtime.internal.core.DefaultServerDeployer;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IModuleResource;

@SuppressWarnings("restriction")
public class DefaultElasticServerDeployer extends DefaultServerDeployer implements IServerDeployer {

	/**
	 * Kept as the concrete behaviour type because deploy needs its cluster, its resources and its
	 * deploy directories, which the base class reference does not offer.
	 */
	private final ElasticClusterServerBehaviour behaviour;

	public DefaultElasticServerDeployer(ElasticClusterServerBehaviour behaviour) {
		super(behaviour);
		this.behaviour = behaviour;
	}

	@Override
	public void deploy(IModule... modules) {

		// Each module is zipped and pushed to the cluster first; a failed push is reported, and the
		// inherited deploy still runs afterwards for all modules.
		for (IModule module : modules) {

			// Resources are gathered recursively for this one module. If it has none, archiving
			// and child publishing are skipped, but the module is still passed to super.deploy at
			// the end.
			List<IModuleResource> resources = ElasticClusterServerPublishOperation.recursivelyFindAllModuleResources(behaviour.getResources(new IModule[] { module }));

			if (resources != null && !resources.isEmpty()) {

				File moduleArchive = null;
				try {
					// add it to an archive
					ZipFileFactory zipFileFactory = new ZipFileFactory();
					moduleArchive = zipFileFactory.createZipFile(module, resources, new NullProgressMonitor());

					// .. and publish
					behaviour.getCluster().publish(moduleArchive, behaviour.getModuleDeploySubDirectory(module).toString());

				} catch (Exception e) {
					// The error is reported and swallowed, so the loop goes on to the next module
					// and the inherited deploy still runs.
					StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.velrerix.server.ide.aws.core",
						"Unable to publish to cluster: " + e.getMessage(), e), StatusManager.LOG | StatusManager.SHOW);
				} finally {
					// burn
					if (moduleArchive != null) {
						// The temporary archive is removed whether or not the publish succeeded.
						moduleArchive.delete();
					}
				}

				IProject project = module.getProject();

				// Bundle and PAR projects only get the top-level archive; their child modules are
				// not packed into WEB-INF/lib.
				if (!FacetUtils.isBundleProject(project) && !FacetUtils.isParProject(project)) {
					
					// Children are looked up for the current module alone.
					if (ElasticClusterServerUtils.getServer(behaviour).getChildModules(new IModule[] { module }) != null) {
						// child modules are published as jars under WEB-INF/lib of the parent module
	
						for (IModule childModule : ElasticClusterServerUtils.getServer(behaviour).getChildModules(new IModule[] { module })) {
	
							IPath path = behaviour.getModuleDeployDirectory(module).append("WEB-INF").append("lib");
	
							// For example, a deploy directory /srv/app and a child named util give
							// the remote path /srv/app/WEB-INF/lib/util.jar.
							IPath zipPath = path.append(childModule.getName() + ".jar");
	
							try {
								// first obtain the resources
								List<IModuleResource> childResources = ElasticClusterServerPublishOperation.recursivelyFindAllModuleResources(behaviour.getResources(new IModule[] { childModule }));
	
								// add it to an archive
								ZipFileFactory zipFileFactory = new ZipFileFactory();
								// The moduleArchive variable is reused here, and each child's
								// archive is deleted in its own finally before the next child is
								// zipped.
								moduleArchive = zipFileFactory.createZipFile(childModule, childResources, new NullProgressMonitor());
	
								// .. and then deploy the archive
								((ServerCluster) behaviour.getCluster()).publishFile(moduleArchive, zipPath.toString());
	
							} catch (Exception e) {
								StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.velrerix.server.ide.aws.core",
									"Unable to publish to cluster: " + e.getMessage(), e), StatusManager.LOG | StatusManager.SHOW);
							} finally {
								// burn
								if (moduleArchive != null) {
									moduleArchive.delete();
								}
							}
	
						}
					}
				}
			}
		}
		// This always runs, even when some cluster publishes above have failed.
		super.deploy(modules);
	}

	protected List<String> getArtefactOrder() {
		return ElasticClusterServerUtils.getServer(behaviour).getConfiguration().getArtefactOrder();
	}

	protected IModule[] getModuleChildren(IModule module) {
		return ElasticClusterServerUtils.getServer(behaviour).getChildModules(new IModule[] { module });
	}

	/**
	 * The module path has two elements, parent then child, so the state is for the child as nested
	 * in this parent.
	 */
	protected int getModuleState(IModule module, IModule child) {
		return ElasticClusterServerUtils.getServer(behaviour).getServer().getModulePublishState(new IModule[] { module, child });
	}
}
