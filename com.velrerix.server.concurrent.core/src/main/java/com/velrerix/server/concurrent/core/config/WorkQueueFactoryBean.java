package com.velrerix.server.concurrent.core.config;

import com.velrerix.server.concurrent.core.queue.WorkQueueFactory;
import com.velrerix.server.serviceability.ffdc.Assert;

import java.util.concurrent.BlockingQueue;

import org.springframework.beans.factory.FactoryBean;

/**
 * Spring factory bean that creates a work-stealing {@link BlockingQueue}.
 */
@SuppressWarnings("unchecked")
public final class WorkQueueFactoryBean implements FactoryBean {
	
	/**
	 * Default capacity of queue to be created.
	 */
	private static final int DEFAULT_QUEUE_SIZE = Integer.MAX_VALUE; 
	
	/**
	 * {@code WorkQueueFactory} to create the blocking queue.
	 */
	private final WorkQueueFactory workQueueFactory;
	
	/**
	 * Maximum size of queue to create.
	 */
	private final int capacity;
	
	/**
	 * Creates {@code WorkQueueFactoryBean} with the given {@code workQueueFactory} and default capacity.
	 * <p>
	 * The default capacity is {@link Integer#MAX_VALUE}
	 * 
	 * @param workQueueFactory factory to produce a blocking queue
	 * 
	 * @throws IllegalArgumentException If {@code workQueueFactory} is {@code null}
	 */
	public WorkQueueFactoryBean(WorkQueueFactory workQueueFactory) {
		// Integer.MAX_VALUE as capacity leaves the queue effectively unbounded.
		this(workQueueFactory, DEFAULT_QUEUE_SIZE);
	}
	
	/**
	 * Creates {@code WorkQueueFactoryBean} with the given {@code workQueueFactory} and the given capacity.
	 * 
	 * @param workQueueFactory factory used to create the blocking queue
	 * @param capacity size of the queue to be created
	 * 
	 * @throws IllegalArgumentException if the {@code workQueueFactory} is {@code null}
	 */
	public WorkQueueFactoryBean(WorkQueueFactory workQueueFactory, int capacity) {
		
		
		Assert.notNull(workQueueFactory, "WorkQueueFactory must not be null");
		
		this.workQueueFactory = workQueueFactory;
		this.capacity = capacity;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getObject() throws Exception {
		// Each call makes a new queue. Because isSingleton returns true, Spring calls this once
		// and shares the cached queue.
		return workQueueFactory.newStealingWorkQueue(capacity);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Class<?> getObjectType() {
		// Only the interface is declared, so injection points must ask for BlockingQueue or a
		// supertype.
		return BlockingQueue.class;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSingleton() {
		return true;
	}
	
}
