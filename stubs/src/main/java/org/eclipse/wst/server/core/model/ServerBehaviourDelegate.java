// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;

/** Made from a serverTypes extension ("behaviourClass"); its setters report to the framework's server. */
public abstract class ServerBehaviourDelegate {
    public static final int NO_CHANGE = 0;
    public static final int CHANGED = 2;
    public static final int REMOVED = 3;

    private Server server;

    public final void initialize(Server server) {
        this.server = server;
    }

    public IServer getServer() {
        return server;
    }

    public abstract void stop(boolean force);

    public IModuleResourceDelta[] getPublishedResourceDelta(IModule[] module) {
        return server.getPublishedResourceDelta(module);
    }

    public IModuleResource[] getResources(IModule[] module) {
        return server.getResources(module);
    }

    protected void publishStart(IProgressMonitor monitor) throws CoreException {
    }

    protected void publishServer(int kind, IProgressMonitor monitor) throws CoreException {
    }

    protected void publishModule(int kind, int deltaKind, IModule[] module, IProgressMonitor monitor) throws CoreException {
    }

    protected void publishFinish(IProgressMonitor monitor) throws CoreException {
    }

    protected void setServerState(int state) {
        server.setServerState(state);
    }

    /**
     * In this stub the mode is dropped and never reaches the server, unlike the framework, which
     * passes it on to the server.
     */
    protected void setMode(String mode) {
    }

    /**
     * This stub ignores the state and records nothing, unlike the framework, which sets the
     * server's publish state.
     */
    protected void setServerPublishState(int state) {
    }

    protected void setModuleState(IModule[] module, int state) {
        server.setModuleState(module, state);
    }

    protected void setModulePublishState(IModule[] module, int state) {
        server.setModulePublishState(module, state);
    }
}
