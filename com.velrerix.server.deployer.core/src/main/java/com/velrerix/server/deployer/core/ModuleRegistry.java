package com.velrerix.server.deployer.core;

import org.osgi.framework.Bundle;

/**
 * The deployed modules by their bundles.
 */
public interface ModuleRegistry {

    Module getModule(Bundle bundle);

    /**
     * Makes the module findable through getModule by its bundle until dissociateModule is called
     * for that bundle.
     */
    void associateModule(Bundle bundle, Module module);

    void dissociateModule(Bundle bundle);
}
