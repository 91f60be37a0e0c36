// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core;

public class ServerPort {
    private final int port;

    /**
     * Only the port is kept here; the framework's class also keeps id, name and protocol.
     */
    public ServerPort(String id, String name, int port, String protocol) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }
}
