// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core.model;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;

/** Made from a serverTypes extension ("class") and given its server by the framework. */
public abstract class ServerDelegate {
    private Server server;

    public final void initialize(Server server) {
        this.server = server;
    }

    public IServer getServer() {
        return server;
    }

    public abstract IModule[] getChildModules(IModule[] module);

    protected String getAttribute(String key, String defaultValue) {
        return server.getAttribute(key, defaultValue);
    }

    protected int getAttribute(String key, int defaultValue) {
        // A non-numeric value throws here, while WTP falls back to the default.
        return Integer.parseInt(server.getAttribute(key, String.valueOf(defaultValue)));
    }

    protected void setAttribute(String key, String value) {
        server.setAttribute(key, value);
    }
}
