package org.slf4j.impl;

import com.velrerix.server.serviceability.tracing.slf4j.ServerTracerFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/*
 * SLF4J binder that supplies the ServerTracerFactory.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

    /**
     * The unique instance of this class.
     */
    public static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    /**
     * Reported to SLF4J by getLoggerFactoryClassStr.
     */
    private static final String loggerFactoryClassStr = ServerTracerFactory.class.getName();

    /**
     * The ILoggerFactory instance returned by the {@link #getLoggerFactory} method should always be the same object
     */
    private final ILoggerFactory loggerFactory;

    /**
     * The constructor is private, so SINGLETON is the only instance and the factory is created
     * once.
     */
    private StaticLoggerBinder() {
        loggerFactory = new ServerTracerFactory();
    }

    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    public String getLoggerFactoryClassStr() {
        return loggerFactoryClassStr;
    }
}
