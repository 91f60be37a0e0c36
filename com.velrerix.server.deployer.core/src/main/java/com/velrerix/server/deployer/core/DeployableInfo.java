package com.velrerix.server.deployer.core;

import java.util.Set;

/**
 * What is known of a deployable: its kind and its modules.
 */
public interface DeployableInfo {

    /**
     * BUNDLE is the type of single-bundle applications.
     */
    enum Type {
        BUNDLE, MULTI_BUNDLE_APPLICATION
    }

    Type getType();

    Set<ModuleInfo> getModuleInfo();
}
