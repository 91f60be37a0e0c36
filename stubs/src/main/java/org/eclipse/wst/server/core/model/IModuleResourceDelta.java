// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core.model;

public interface IModuleResourceDelta {
    int CHANGED = 2;
    int REMOVED = 3;

    IModuleResource getModuleResource();

    IModuleResourceDelta[] getAffectedChildren();

    int getKind();
}
