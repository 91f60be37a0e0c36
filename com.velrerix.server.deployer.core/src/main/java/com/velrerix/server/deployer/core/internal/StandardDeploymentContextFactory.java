/*
 * Builds a new, independent deployment context for each deployable, so registered module deployer
 * contexts are never shared between deployments. The context takes its application name and
 * version from the deployable.
 */
package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.deployer.core.CompletableDeploymentContext;
import com.velrerix.server.deployer.core.DeploymentContextFactory;
import com.velrerix.server.deployer.core.InformedDeployable;

/**
 * @see DeploymentContextFactory
 */
class StandardDeploymentContextFactory implements DeploymentContextFactory {

	/**
	 * {@inheritDoc}
	 */
	public CompletableDeploymentContext create(InformedDeployable informedDeployable) {
		return new StandardDeploymentContext(informedDeployable);
	}
}
