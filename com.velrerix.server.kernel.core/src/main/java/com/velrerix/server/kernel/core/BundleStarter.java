package com.velrerix.server.kernel.core;

import java.util.concurrent.Future;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.springframework.context.ApplicationContext;

/**
 * Starts bundles within the kernel framework.
 **/
public interface BundleStarter {

    /**
     * Start a bundle in the core of the server.
     * 
     * @param bundle
     *            the bundle to start.
     * @return the Future of the Spring ApplicationContext representing the
     *         state of the bundle.
     * @throws BundleException
     *             if the bundle could not be started for some reason.
     */
    Future<ApplicationContext> start(Bundle bundle) throws BundleException;

    /**
     * Await the start of a Bundle in the core of the server.
     * 
     * Note the bundle must be started.
     * 
     * @param bundle
     *            the bundle to await.
     * @return the Future of the Spring ApplicationContext representing the
     *         state of the bundle.
     */
    Future<ApplicationContext> awaitStart (Bundle bundle);

}
