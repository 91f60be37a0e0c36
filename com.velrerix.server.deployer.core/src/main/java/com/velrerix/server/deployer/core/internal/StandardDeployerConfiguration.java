/*
 * Reads the deployer's timeout once, at construction, from a configuration tree created under the
 * name "deployer". It normalizes the value and then returns the cached result on every later call.
 * The tree is kept in a field but is not read again here.
 */
package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.config.core.ConfigTree;
import com.velrerix.server.config.core.ConfigTreeFactory;
import com.velrerix.server.deployer.core.DeployerConfiguration;

import org.osgi.framework.BundleContext;

/**
 * Standard implementation of {@link DeployerConfiguration}.
 */
public final class StandardDeployerConfiguration implements DeployerConfiguration {

    private static final String DEPLOYER_CONFIG_NAME = "deployer";

    private static final String DEPLOYMENT_TIMEOUT_SECONDS_KEY = "deploymentTimeoutSeconds";

    private final ConfigTree configTree;

    /**
     * Always positive: a configured 0 or -5 is stored as Integer.MAX_VALUE, while 30 stays 30.
     */
    private final int deploymentTimeoutSeconds;

    StandardDeployerConfiguration(ConfigTreeFactory configTreeFactory, BundleContext bundleContext) {
        this.configTree = configTreeFactory.createConfigTree(DEPLOYER_CONFIG_NAME, bundleContext);
        // The key joins the tree name and the setting name with a colon, so the value is read from
        // "deployer:deploymentTimeoutSeconds".
        int timeout = this.configTree.getIntValue(DEPLOYER_CONFIG_NAME + ":" + DEPLOYMENT_TIMEOUT_SECONDS_KEY);
        // A non-positive configured timeout means no timeout
        this.deploymentTimeoutSeconds = timeout > 0 ? timeout : Integer.MAX_VALUE;
    }

    /**
     * {@inheritDoc}
     */
    public int getDeploymentTimeoutSeconds() {
        return this.deploymentTimeoutSeconds;
    }
}
