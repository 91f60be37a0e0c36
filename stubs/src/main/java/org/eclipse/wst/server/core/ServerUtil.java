// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.wst.server.core.internal.Server;

public class ServerUtil {
    /** The server a launch configuration was made for, by its "server-id" attribute. */
    public static IServer getServer(ILaunchConfiguration configuration) throws CoreException {
        return Server.find(configuration.getAttribute("server-id", (String) null));
    }
}
