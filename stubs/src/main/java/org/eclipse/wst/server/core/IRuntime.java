// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IRuntime {
    IPath getLocation();

    IRuntimeType getRuntimeType();

    Object loadAdapter(Class<?> adapter, IProgressMonitor monitor);
}
