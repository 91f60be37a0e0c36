// Stand-in for the web-tools server framework (not rebuilt): a module's file, adaptable to the
// workspace file it stands for and to that file on disk.
package org.eclipse.wst.server.core.internal;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.model.IModuleFile;

public class ModuleFile implements IModuleFile {
    private final IFile file;
    private final String name;
    private final IPath path;

    public ModuleFile(IFile file, String name, IPath path) {
        this.file = file;
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public IPath getModuleRelativePath() {
        return path;
    }

    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class adapter) {
        if (IFile.class.equals(adapter)) {
            return file;
        }
        return File.class.equals(adapter) ? file.getLocation().toFile() : null;
    }
}
