package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.deployer.core.DeploymentContext;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleDeployer;
import com.velrerix.server.deployer.core.ZeroModulePersonality;

/**
 * The default {@link ModuleDeployer}: it deploys any module that declares no other <code>Module-Type</code>, and is
 * not a <code>.war</code> file, as a plain bundle, whose Spring context the generic module context creator makes.
 */
final class BundleDeployer implements ModuleDeployer {

    private static final String PERSONALITY = "Bundle";

    public boolean canDeploy(DeploymentContext deploymentContext, Module module) {
        // Read from the manifest's main attributes; a missing header gives null.
        String moduleType = module.getModuleData().getBundleManifest().toManifest().getMainAttributes().getValue("Module-Type");
        // With no Module-Type, "app.war" is left to another deployer and "lib.jar" is taken; with
        // one, only the exact value "Bundle" matches.
        return moduleType == null ? !module.getModuleData().getFilename().endsWith(".war") : PERSONALITY.equals(moduleType);
    }

    public String getPersonality() {
        return PERSONALITY;
    }

    public ZeroModulePersonality createPersonality(DeploymentContext deploymentContext, Module module) {
        // Adds nothing to any step; only the name is set.
        return new ZeroModulePersonality(module) {

            @Override
            public String getPersonality() {
                return PERSONALITY;
            }
        };
    }
}
