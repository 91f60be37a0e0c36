// Stand-in for the web-tools server framework (not rebuilt): a module's file, adaptable to the
// java.io.File it was read from.
package org.eclipse.wst.server.core.internal;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.model.IModuleFile;

public class ModuleFile implements IModuleFile {
    private final File file;
    private final String name;
    private final IPath path;

    public ModuleFile(File file, String name, IPath path) {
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
        return File.class.equals(adapter) ? file : null;
    }
}
