// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IModule {
    IProject getProject();

    String getName();

    String getId();

    IModuleType getModuleType();

    Object loadAdapter(Class<?> adapter, IProgressMonitor monitor);
}
