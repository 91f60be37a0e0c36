/*
 * Waits for a web module's bundle to finish starting, takes the ApplicationContext that the start
 * future yields, and stores it as a ServletContext attribute. The attribute key is the module's
 * unscoped symbolic name plus a fixed suffix. The BundleStarter given to the constructor produces
 * the future, and preContextDeployment blocks on it for at most the module's deployment timeout.
 * Interruption, a start failure and a timeout each become a DeploymentException; the last two
 * first log an event naming the display context path and the bundle.
 */
package com.velrerix.server.web.core.internal;

import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.kernel.core.BundleStarter;
import com.velrerix.server.serviceability.ffdc.NonNull;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;
import com.velrerix.server.servlet.core.Context;
import com.velrerix.server.servlet.core.util.ServletContainerUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.osgi.framework.Bundle;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

/**
 * Retrieves a {@link ApplicationContext} instance for a {@link Module} and exposes this in the
 * <code>ServletContext</code> under an agreed upon key
 */
public class ApplicationContextRetrievingAndPublishingCallback {

    /**
     * Appended to the module's unscoped symbolic name to form the attribute key; a name of "shop"
     * gives "shop-ApplicationContext".
     */
    public static final String APPLICATION_CONTEXT_SUFFIX = "-ApplicationContext";

    private static final LogService LOG_SERVICE = LogServiceFactory.getLogService();

    private static final Tracer TRACER = TracerFactory.createTracer(ApplicationContextRetrievingAndPublishingCallback.class);

    private final BundleStarter bundleStarter;

    /**
     * Constructs an instance of <code>ApplicationContextRetrievingAndPublishingCallback</code> working against the supplied
     * <code>bundleStarter</code>.
     * <p>
     * 
     * @param bundleStarter the <code>BundleStarter</code> to use to determine when a <code>Bundle</code> is ready
     */
    public ApplicationContextRetrievingAndPublishingCallback(@NonNull BundleStarter bundleStarter) {
        this.bundleStarter = bundleStarter;
    }

    public void preContextDeployment(@NonNull Module module, @NonNull Context context) throws DeploymentException {
        // Used only in the two failure log events below.
        String contextPath = ServletContainerUtils.getDisplaySuitableContextPath(context.getPath());

        Bundle webBundle = module.getBundle();

        Assert.notNull(webBundle, "'webBundle' must not be null");

        // The future's result is cast to ApplicationContext below, so the starter's future must
        // complete with one or the cast fails.
        Future future = this.bundleStarter.awaitStart(webBundle);

        ApplicationContext applicationContext;

        try {
            // Blocks the calling thread for up to getDeploymentTimeoutSeconds() seconds; that
            // value is also reported in the timeout log event.
            applicationContext = (ApplicationContext) future.get(module.getDeploymentTimeoutSeconds(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new DeploymentException("Interrupted while waiting for web bundle '" + webBundle.getSymbolicName()
                + "'", e);
        } catch (ExecutionException e) {
            LOG_SERVICE.log(WebLogEvent.WEB_BUNDLE_FAILED_TO_PUBLISH_APPLICATION_CONTEXT, contextPath,
                webBundle.getSymbolicName());
            // Passes the unwrapped cause so the DeploymentException carries the actual start
            // failure rather than the ExecutionException wrapper.
            throw new DeploymentException("Error starting web bundle '" + webBundle.getSymbolicName() + "'", e.getCause());
        } catch (TimeoutException e) {
            LOG_SERVICE.log(WebLogEvent.WEB_BUNDLE_FAILED_TO_PUBLISH_APPLICATION_CONTEXT_WITHIN_TIMEOUT, contextPath,
                webBundle.getSymbolicName(), module.getDeploymentTimeoutSeconds());
            throw new DeploymentException("Timeout while waiting for web bundle '" + webBundle.getSymbolicName() + "'",
                e);
        }

        // The key is built from the unscoped name, unlike the log and trace messages, which use
        // the bundle's full symbolic name.
        String contextAttributeName = module.getUnscopedSymbolicName() + APPLICATION_CONTEXT_SUFFIX;

        TRACER.traceInfo("Publishing ApplicationContext for web bundle '%s' in the ServletContext under attribute '%s'.",
            webBundle.getSymbolicName(), contextAttributeName);

        // Under the Servlet API, an existing attribute with the same name is replaced by this
        // value.
        context.getServletContext().setAttribute(contextAttributeName, applicationContext);
    }
}
