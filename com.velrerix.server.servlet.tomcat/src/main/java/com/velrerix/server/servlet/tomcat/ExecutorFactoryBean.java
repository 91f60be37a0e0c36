/*
 * Builds one Tomcat Executor when constructed, wrapping the ExecutorManager and SubsystemRegistry
 * in a DelegatingExecutor sized by the configuration's thread pool minimum, maximum and keep-alive
 * values, and gives that same instance to Spring on every getObject call.
 */
package com.velrerix.server.servlet.tomcat;

import com.velrerix.server.concurrent.core.ExecutorManager;
import com.velrerix.server.kernel.core.SubsystemRegistry;

import org.apache.catalina.Executor;
import org.springframework.beans.factory.FactoryBean;

/**
 * A factory bean that can interact with Spring
 * to give out the Tomcat executor.
 * 
 */
final class ExecutorFactoryBean implements FactoryBean {

	private static final String EXECUTOR_NAME = "server-tomcat";
	
	private final Executor executor;
	
	public ExecutorFactoryBean(ExecutorManager executorManager,
			SubsystemRegistry subsystemRegistry,
			TomcatServletContainerConfiguration servletContainerConfiguration) {
		executor = new DelegatingExecutor(executorManager, subsystemRegistry, 
				servletContainerConfiguration.getThreadPoolMinSize(),
				servletContainerConfiguration.getThreadPoolMaxSize(),
				servletContainerConfiguration.getThreadPoolKeepAlivePeriod(), EXECUTOR_NAME);
	}
	
    public Object getObject() throws Exception {
        return executor;
    }

    public Class<?> getObjectType() {
        return Executor.class;
    }

    /**
     * True matches getObject, which always returns the one executor field built in the
     * constructor.
     */
    public boolean isSingleton() {
        return true;
    }

}
