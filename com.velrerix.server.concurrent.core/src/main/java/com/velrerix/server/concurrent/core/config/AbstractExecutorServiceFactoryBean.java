/*
 * A Spring factory bean that makes its executor lazily on the first getObject. The subclass builds
 * it for the subsystem that the registry maps the bundle to, later calls return the same instance,
 * and destroy shuts it down.
 */
package com.velrerix.server.concurrent.core.config;

import com.velrerix.server.concurrent.core.ExecutorManager;
import com.velrerix.server.kernel.core.Subsystem;
import com.velrerix.server.kernel.core.SubsystemRegistry;

import java.util.concurrent.ExecutorService;

import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.osgi.context.BundleContextAware;

/**
 * Base of the factory beans that make an executor, from the {@link ExecutorManager}, owned by the subsystem of the
 * bundle whose context uses it; the executor is shut down with that context.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractExecutorServiceFactoryBean implements FactoryBean, BundleContextAware, DisposableBean {

	private final ExecutorManager executorManager;

	private final SubsystemRegistry registry;

	private volatile BundleContext bundleContext;

	/**
	 * Made once and guarded by this object's monitor, which getObject and destroy both hold.
	 */
	private Object object;

	protected AbstractExecutorServiceFactoryBean(ExecutorManager executorManager, SubsystemRegistry registry) {
		this.executorManager = executorManager;
		this.registry = registry;
	}

	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	protected ExecutorManager getExecutorManager() {
		return this.executorManager;
	}

	protected abstract Object doGetObject(Subsystem owner);

	public synchronized Object getObject() {
		if (this.object == null) {
			// Requires setBundleContext to have run first, because the bundle is taken from that
			// context.
			this.object = doGetObject(this.registry.getSubsystemByBundle(this.bundleContext.getBundle()));
		}
		return this.object;
	}

	public boolean isSingleton() {
		return true;
	}

	public synchronized void destroy() {
		// Does nothing if getObject was never called. shutdown refuses new tasks but lets already
		// submitted ones run.
		if (this.object instanceof ExecutorService) {
			((ExecutorService) this.object).shutdown();
		}
	}
}
