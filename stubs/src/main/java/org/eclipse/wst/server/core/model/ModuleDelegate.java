// Stand-in for the web-tools server framework (not rebuilt): a module's delegate, which knows the
// module's resources and its child modules.
package org.eclipse.wst.server.core.model;

import org.eclipse.wst.server.core.IModule;

public abstract class ModuleDelegate {
    public abstract IModule[] getChildModules();

    public abstract IModuleResource[] members();
}
