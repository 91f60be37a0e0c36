/*
 * Chooses the deployer for a module by asking each deployer in the supplied set whether it can
 * deploy the module in the given context, and keeps the last one that accepts. Only when none
 * accepts is this object's own BundleDeployer tried, and the outcome is then checked with
 * Assert.isTrue. The search runs inside a wrapper that calls the tracing aspect's advice around it
 * and reports RuntimeExceptions to FFDCCoordinator. That wrapper uses the join point and aspect
 * instance set up by the static initializer.
 */
package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.deployer.core.DeploymentContext;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleDeployer;
import com.velrerix.server.deployer.core.ModuleDeployerSet;
import com.velrerix.server.serviceability.ffdc.Assert;
import com.velrerix.server.serviceability.ffdc.aspects.FFDCCoordinator;
import com.velrerix.server.serviceability.tracing.aspects.EntryExitTraceAspect;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Default implementation of the {@link ModuleDeployerSet} that is constructed with deployers Sets and returns
 * the correct deployers to use for modules
 * 
 */
class StandardModuleDeployerSet implements ModuleDeployerSet {

	/**
	 * Stored as passed, not copied, so later changes the owner makes to the set affect selection.
	 * Its iteration order decides which deployer wins when several accept.
	 */
	private final Set<ModuleDeployer> deployers;
	
	/**
	 * This deployer is consulted when no deployer in the set accepts the module, even when the set is
	 * empty.
	 */
	private final ModuleDeployer defaultDeployer = new BundleDeployer();
	
	private static transient EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;

	private static final JoinPoint.StaticPart ajc$tjp_0;

	static {
		try {
			Factory factory = new Factory("StandardModuleDeployerSet.java", Class.forName("com.velrerix.server.deployer.core.internal.StandardModuleDeployerSet"));
			// Describes determinePersonality and is passed to each of its advice calls.
			ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "determinePersonality", "com.velrerix.server.deployer.core.internal.StandardModuleDeployerSet", "com.velrerix.server.deployer.core.DeploymentContext:com.velrerix.server.deployer.core.Module:", "deploymentContext:module:", "", "com.velrerix.server.deployer.core.ModuleDeployer"), 57);
			ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance = EntryExitTraceAspect.ajc$createAspectInstance("com.velrerix.server.deployer.core.internal.StandardModuleDeployerSet");
		} catch (Throwable t) {
			// Throwing the result lets the compiler treat ajc$tjp_0 as definitely assigned; any
			// failure here aborts class initialization.
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * A null set is not rejected here; it surfaces as a NullPointerException at the first
	 * determinePersonality call.
	 */
	StandardModuleDeployerSet(Set<ModuleDeployer> deployers) {
		this.deployers = deployers;
	}

	public ModuleDeployer determinePersonality(DeploymentContext deploymentContext, Module module) {
		try {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(ajc$tjp_0);
			}
			ModuleDeployer personalityDeployer = null;
			try {
				boolean deployerFound = false;
				// There is no break, so every deployer's canDeploy is called and a later acceptor
				// overwrites an earlier one. For example, if A and B both accept and the set
				// yields A then B, B is returned.
				for(ModuleDeployer deployer : deployers) {
					if (deployer.canDeploy(deploymentContext, module)) {
						deployerFound = true;
						personalityDeployer = deployer;
					}
				}
				
				// The default deployer is checked last, only when no deployer in the set accepts
				// the module.
				if(!deployerFound && defaultDeployer.canDeploy(deploymentContext, module)) {
					deployerFound = true;
					personalityDeployer = defaultDeployer;
				}
				// deployerFound is false here only when neither the set nor the default accepts,
				// and in that case personalityDeployer is still null.
				Assert.isTrue(deployerFound, "No deployer found for module '%s'", module);
			} catch (RuntimeException re) {
				if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
					FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(re);
				}
				throw re;
			}
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(ajc$tjp_0);
			}
			return personalityDeployer;
		} catch (Throwable e) {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(e, ajc$tjp_0);
			}
			throw e;
		}
	}

	/**
	 * Returns the per-type tracing aspect instance of this class.
	 */
	public static EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf() {
		return ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
