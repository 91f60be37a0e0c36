// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core.model;

import org.eclipse.core.runtime.IPath;

public interface IModuleResource {
    String getName();

    IPath getModuleRelativePath();

    @SuppressWarnings("rawtypes")
    Object getAdapter(Class adapter);
}
