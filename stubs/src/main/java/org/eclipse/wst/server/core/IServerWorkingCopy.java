// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IServerWorkingCopy {
    Object loadAdapter(Class<?> adapter, IProgressMonitor monitor);

    IServer saveAll(boolean force, IProgressMonitor monitor) throws CoreException;
}
