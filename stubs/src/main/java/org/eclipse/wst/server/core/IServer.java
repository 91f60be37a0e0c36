// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IServer {
    int STATE_UNKNOWN = 0;
    int STATE_STARTING = 1;
    int STATE_STARTED = 2;
    int STATE_STOPPED = 4;

    int PUBLISH_STATE_UNKNOWN = 0;
    int PUBLISH_STATE_NONE = 1;

    int PUBLISH_INCREMENTAL = 1;
    int PUBLISH_FULL = 2;
    int PUBLISH_CLEAN = 4;

    String getName();

    int getServerState();

    IModule[] getModules();

    int getModulePublishState(IModule[] module);

    IRuntime getRuntime();

    Object loadAdapter(Class<?> adapter, IProgressMonitor monitor);

    IServerWorkingCopy createWorkingCopy();
}
