package com.velrerix.server.concurrent.core.config;

import com.velrerix.server.concurrent.core.ExecutorManager;
import com.velrerix.server.kernel.core.Subsystem;
import com.velrerix.server.kernel.core.SubsystemRegistry;
import com.velrerix.server.serviceability.ffdc.Assert;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Spring factory bean that creates a {@link ScheduledExecutorService} having a defined pool size.
 */
@SuppressWarnings("unchecked")
public final class ScheduledExecutorServiceFactoryBean extends AbstractExecutorServiceFactoryBean {
	
	/**
	 * Default number of core threads to allow in executor thread pool.
	 */
	private static final int DEFAULT_CORE_SIZE = 1;
	
	/**
	 * Unique name of {@code ScheduledExecutorService}.
	 */
	private final String name;
	
	/**
	 * Number of core threads in the executor thread pool.
	 */
	private volatile int coreSize = DEFAULT_CORE_SIZE;
	
	/**
	 * Create {@code ScheduledExecutorServiceFactoryBean} with a given {@code executorManager} and
	 * unique {@code name}.
	 * 
	 * @param executorManager object used to create {@code ScheduledExecutorService}
	 * @param registry registry used to cleanup {@code ScheduledExecutorService}
	 * @param name unique name of {@code ScheduledExecutorService}
	 * 
	 * @throws IllegalArgumentException if {@code name} is {@code null}
	 */
	public ScheduledExecutorServiceFactoryBean(ExecutorManager executorManager, 
		SubsystemRegistry registry, String name) {
		
		super(executorManager, registry);
		
		// Checked after the base constructor, which Java requires to run first, so a null name is
		// only rejected once the base has been set up.
		Assert.notNull(name, "ScheduledExecutorService name cannot be null.");
		
		this.name = name;
	}
	
	/**
	 * Set the core size of this {@code ScheduledExecutorService}.
	 * 
	 * @param coreSize number of core threads in the pool.
	 */
	public void setCoreSize(int coreSize) {
		// Volatile so a value set on one thread is seen by the thread that builds the executor.
		// Only the value current when doGetObject runs is used.
		this.coreSize = coreSize;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Class<?> getObjectType() {
		// Spring may ask for this type before any executor exists, so it is fixed rather than
		// taken from the created object.
		return ScheduledExecutorService.class;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object doGetObject(Subsystem owner) {
		// Passes coreSize by value, so later calls to setCoreSize do not change an executor that
		// already exists.
		return getExecutorManager().newScheduledExecutorService(name, owner, coreSize);
	}
	
}
