package com.velrerix.server.ide.runtime.internal.core;

import com.velrerix.server.ide.manifest.core.BundleManifestCorePlugin;
import com.velrerix.server.ide.runtime.core.IServerBehaviour;
import com.velrerix.server.ide.runtime.core.IServerDeployer;
import com.velrerix.util.osgi.manifest.BundleManifest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleFile;
import org.springframework.ide.eclipse.core.java.JdtUtils;

/**
 * Runs the version handler's commands for each module and shows the outcome as the module's state.
 * The server says in which order module types are deployed, what a module's children are and
 * whether a child changed.
 */
public abstract class DefaultServerDeployer implements IServerDeployer {

    private final IServerBehaviour behaviour;

    public DefaultServerDeployer(IServerBehaviour behaviour) {
        this.behaviour = behaviour;
    }

    /** The module type ids, in the order modules of those types are deployed. */
    protected abstract List<String> getArtefactOrder();

    /**
     * Must return an empty array, not null, for a module without children, since redeploy reads
     * its length.
     */
    protected abstract IModule[] getModuleChildren(IModule module);

    /** The publish state of the child of the module. */
    protected abstract int getModuleState(IModule module, IModule child);

    /**
     * Deploys the modules in the order of their types in the artefact order; types it doesn't list
     * come after, in the order given.
     */
    public void deploy(IModule... modules) {
        final List<String> order = getArtefactOrder();
        // The copy is sorted, so the caller's array keeps its order.
        IModule[] ordered = modules.clone();
        // Arrays.sort on objects is stable, so modules of one type, and of all unlisted types
        // ranked at order.size(), keep their given order.
        Arrays.sort(ordered, Comparator.comparingInt((IModule module) -> {
            int at = order.indexOf(module.getModuleType().getId());
            return at < 0 ? order.size() : at;
        }));
        for (IModule module : ordered) {
            // identity stays null if the command throws or answers null. The module is then shown
            // as STATE_UNKNOWN, and the loop goes on to the next one.
            DeploymentIdentity identity = null;
            try {
                identity = behaviour.getVersionHandler().getServerDeployCommand(behaviour, module).execute();
            } catch (IOException e) {
            } catch (TimeoutException e) {
            }
            behaviour.onModuleStateChange(new IModule[] { module }, identity != null ? IServer.STATE_STARTED : IServer.STATE_UNKNOWN);
        }
    }

    /**
     * A deployed module is refreshed in place; one not deployed yet is deployed. Of a module with
     * children, each child that changed is refreshed, by its bundle symbolic name.
     */
    public void redeploy(IModule module) {
        // Identities are keyed by module id. Without one, the module is treated as new and
        // deployed instead.
        DeploymentIdentity identity = behaviour.getDeploymentIdentities().get(module.getId());
        if (identity == null) {
            deploy(module);
            return;
        }
        IModule[] children = getModuleChildren(module);
        try {
            // A module without children is refreshed whole, under the symbolic name the server
            // gave it.
            if (children.length == 0) {
                behaviour.getVersionHandler().getServerRefreshCommand(behaviour, module, identity.getSymbolicName()).execute();
            }
            for (IModule child : children) {
                // The first command that throws ends the loop, so later changed children are not
                // refreshed in this call.
                if (getModuleState(module, child) != IServer.PUBLISH_STATE_NONE) {
                    behaviour.getVersionHandler().getServerRefreshCommand(behaviour, module, getBundleSymbolicName(child)).execute();
                }
            }
        } catch (IOException e) {
        } catch (TimeoutException e) {
        }
    }

    public void undeploy(IModule... modules) {
        for (IModule module : modules) {
            try {
                behaviour.getVersionHandler().getServerUndeployCommand(behaviour, module).execute();
            } catch (IOException e) {
            } catch (TimeoutException e) {
            }
            // The module is shown as STATE_STOPPED whether or not the undeploy command threw.
            behaviour.onModuleStateChange(new IModule[] { module }, IServer.STATE_STOPPED);
        }
    }

    /**
     * Sends one changed static file to the deployed module, at its path in the module.
     */
    public void refreshStatic(IModule module, IModuleFile file) {
        DeploymentIdentity identity = behaviour.getDeploymentIdentities().get(module.getId());
        // Changes to a module that has no deployment identity are dropped.
        if (identity == null) {
            return;
        }
        try {
            // The target is the file's folder in the module plus its name, such as
            // "WEB-INF/web.xml".
            behaviour.getVersionHandler().getServerUpdateCommand(behaviour, module, file, identity, null,
                    file.getModuleRelativePath().append(file.getName()).toString()).execute();
        } catch (IOException e) {
        } catch (TimeoutException e) {
        }
    }

    /** The Bundle-SymbolicName in the manifest of the module's project; null without one. */
    private static String getBundleSymbolicName(IModule module) {
        BundleManifest manifest = BundleManifestCorePlugin.getBundleManifestManager().getBundleManifest(JdtUtils.getJavaProject(module.getProject()));
        return manifest == null ? null : manifest.toDictionary().get("Bundle-SymbolicName");
    }
}
