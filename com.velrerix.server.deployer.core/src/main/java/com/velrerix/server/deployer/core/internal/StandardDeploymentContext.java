/*
 * Holds the state of one application's deployment: its name and version, copied from the
 * deployable at construction, and one context per module deployer. Module deployers register their
 * context once and look it up later by deployer. A final completed() call forwards completion to
 * every registered context.
 */
package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.common.math.Version;
import com.velrerix.server.deployer.core.CompletableDeploymentContext;
import com.velrerix.server.deployer.core.FatalDeploymentException;
import com.velrerix.server.deployer.core.InformedDeployable;
import com.velrerix.server.deployer.core.ModuleDeployer;
import com.velrerix.server.deployer.core.ModuleDeployerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of {@link CompletableDeploymentContext}.
 */
class StandardDeploymentContext implements CompletableDeploymentContext {

	/**
	 * Registration and lookup may come from different threads, so the map is concurrent. Like any
	 * ConcurrentHashMap, it rejects null keys and null contexts.
	 */
	private Map<ModuleDeployer, ModuleDeployerContext> moduleDeployerContexts = new ConcurrentHashMap<ModuleDeployer, ModuleDeployerContext>();

	private final String applicationSymbolicName;

	private final Version applicationVersion;

	/**
	 * Constructs a new {@link StandardDeploymentContext} using the InformedDeployable's
	 * applicationSymbolicName and applicationVersion information.
	 * @param informedDeployable
	 */
	public StandardDeploymentContext(InformedDeployable informedDeployable) {
		this.applicationSymbolicName = informedDeployable.getName();
		this.applicationVersion = informedDeployable.getVersion();
	}

	/**
	 * {@inheritDoc}
	 */
	public ModuleDeployerContext getModuleDeployerContext(ModuleDeployer moduleDeployer) {
		// Returns null for a module deployer that never registered a context.
		return this.moduleDeployerContexts.get(moduleDeployer);
	}

	/**
	 * {@inheritDoc}
	 */
	public void registerModuleDeployerContext(ModuleDeployer moduleDeployer, ModuleDeployerContext moduleDeployerContext) {
		// put stores the new context before the check runs, so after a duplicate registration the
		// newer context stays in the map even though the exception is thrown.
		ModuleDeployerContext previous = this.moduleDeployerContexts.put(moduleDeployer, moduleDeployerContext);
		if (previous != null) {
			throw new FatalDeploymentException("A module deployer context was registered multiple times " +
					"by the '" + moduleDeployer.getPersonality() + "' personality deployer");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void completed() {
		// Contexts are completed in map order, not registration order. A context registered while
		// this loop runs may or may not be reached.
		for (ModuleDeployerContext moduleDeployerContext : this.moduleDeployerContexts.values()) {
			moduleDeployerContext.completed();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getApplicationSymbolicName() {
		return this.applicationSymbolicName;
	}

	/**
	 * {@inheritDoc}
	 */
	public Version getApplicationVersion() {
		return this.applicationVersion;
	}
}
