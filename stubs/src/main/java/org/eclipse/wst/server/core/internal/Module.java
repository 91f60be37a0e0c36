// Stand-in for the web-tools server framework (not rebuilt): the framework's module of a project.
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.server.core.IModule;

public class Module implements IModule {
    private final String id;
    private final String name;
    private final IProject project;

    public Module(String id, String name, IProject project) {
        this.id = id;
        this.name = name;
        this.project = project;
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

    @Override
    public String toString() {
        return name;
    }
}
