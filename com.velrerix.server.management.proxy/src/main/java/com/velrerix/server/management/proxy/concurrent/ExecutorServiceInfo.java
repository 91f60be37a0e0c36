package com.velrerix.server.management.proxy.concurrent;

/**
 * The management view of an executor the executor manager made: published as a service for each of them.
 */
public interface ExecutorServiceInfo {

    String getPoolName();

    long getAverageExecutionTime();

    long getExecutionTime();

    int getActiveCount();

    int getPoolSize();

    int getLargestPoolSize();

    int getMaximumPoolSize();
}
