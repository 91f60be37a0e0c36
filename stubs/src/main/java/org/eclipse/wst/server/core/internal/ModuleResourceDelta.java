// Stand-in for the web-tools server framework (not rebuilt): one change to a module's resource.
package org.eclipse.wst.server.core.internal;

import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;

public class ModuleResourceDelta implements IModuleResourceDelta {
    private final IModuleResource resource;
    private final int kind;
    private final IModuleResourceDelta[] children;

    public ModuleResourceDelta(IModuleResource resource, int kind, IModuleResourceDelta... children) {
        this.resource = resource;
        this.kind = kind;
        this.children = children;
    }

    public IModuleResource getModuleResource() {
        return resource;
    }

    public IModuleResourceDelta[] getAffectedChildren() {
        return children;
    }

    public int getKind() {
        return kind;
    }
}
