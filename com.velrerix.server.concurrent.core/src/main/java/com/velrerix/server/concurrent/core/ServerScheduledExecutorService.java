package com.velrerix.server.concurrent.core;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Marking interface for services, which need to support additional methods needed for measuring performance.
 * 
 * @see ServerExecutorService
 *
 */
public interface ServerScheduledExecutorService extends ScheduledExecutorService, ExecutorServiceStatistics {

}
