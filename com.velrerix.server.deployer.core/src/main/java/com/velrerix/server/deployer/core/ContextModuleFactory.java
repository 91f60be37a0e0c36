package com.velrerix.server.deployer.core;

import java.util.Collection;

/**
 * Creates the synthetic context module of an application.
 */
public interface ContextModuleFactory {

    /**
     * Returns a new module made from the given modules for informedDeployable.
     */
    Module createContext(Collection<Module> modules, InformedDeployable informedDeployable) throws DeploymentException;
}
