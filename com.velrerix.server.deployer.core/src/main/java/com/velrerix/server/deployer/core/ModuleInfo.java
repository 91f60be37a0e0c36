package com.velrerix.server.deployer.core;

/**
 * What is known of a module of an application.
 */
public interface ModuleInfo {

    /** The module's symbolic name as its artefact declares it, before scoping; <code>null</code> if it has none. */
    String getUnscopedSymbolicName();
}
