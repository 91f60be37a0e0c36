// Stand-in for the web-tools server framework (not rebuilt): the framework's module of a project,
// of a module type, adaptable to its delegate.
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleType;
import org.eclipse.wst.server.core.model.ModuleDelegate;

public class Module implements IModule {
    private final String id;
    private final String name;
    private final String type;
    private final IProject project;
    private final ModuleDelegate delegate;

    public Module(String id, String name, String type, IProject project, ModuleDelegate delegate) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.project = project;
        this.delegate = delegate;
    }

    public IProject getProject() {
        return project;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public IModuleType getModuleType() {
        return () -> type;
    }

    public Object loadAdapter(Class<?> adapter, IProgressMonitor monitor) {
        // Only the delegate or null; the framework's Module also tries the platform adapter
        // manager.
        return adapter.isInstance(delegate) ? delegate : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
