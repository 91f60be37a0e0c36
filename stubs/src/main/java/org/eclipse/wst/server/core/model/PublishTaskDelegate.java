// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core.model;

import java.util.List;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

/** Made from a publishTasks extension; the framework runs the operations it returns on each publish. */
public abstract class PublishTaskDelegate {
    public abstract PublishOperation[] getTasks(IServer server, int kind, List<IModule[]> modules, List<Integer> kindList);
}
