package com.velrerix.server.web.core.internal.webxml;

import com.velrerix.server.deployer.core.Module;

/**
 * Builds a {@link DeploymentDescriptor} for a web application based on its manifest headers.
 * 
 */
interface WebModuleDeploymentDescriptorBuilder {

    /**
     * Build a {@link DeploymentDescriptor} by examining the supplied <code>module</code>'s manifest headers.
     * 
     * @param module whose manifest should be consulted
     * @return the assembled {@link DeploymentDescriptor}.
     */
    DeploymentDescriptor buildDeploymentDescriptor(Module module);
}
