package com.velrerix.server.concurrent.core;

import java.util.concurrent.ExecutorService;

/**
 * Marking interface for services, which need to support {@link ExecutorServiceStatistics}
 * 
 * @see ServerScheduledExecutorService
 * @see Executors
 */
public interface ServerExecutorService extends ExecutorService, ExecutorServiceStatistics {

}
