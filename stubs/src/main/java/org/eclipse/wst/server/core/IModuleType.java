// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core;

public interface IModuleType {
    String getId();
}
