// Stand-in for the web-tools server framework (not rebuilt): a module's folder.
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.model.IModuleFolder;
import org.eclipse.wst.server.core.model.IModuleResource;

public class ModuleFolder implements IModuleFolder {
    private final String name;
    private final IPath path;
    private final IModuleResource[] members;

    public ModuleFolder(String name, IPath path, IModuleResource... members) {
        this.name = name;
        this.path = path;
        this.members = members;
    }

    public String getName() {
        return name;
    }

    public IPath getModuleRelativePath() {
        return path;
    }

    public IModuleResource[] members() {
        return members;
    }

    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class adapter) {
        // Always null here; the framework's ModuleFolder answers its workspace container for
        // IContainer or IFolder.
        return null;
    }
}
