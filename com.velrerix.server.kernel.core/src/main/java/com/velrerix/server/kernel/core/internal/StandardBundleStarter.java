package com.velrerix.server.kernel.core.internal;

import com.velrerix.server.kernel.core.BundleStarter;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.springframework.context.ApplicationContext;
import org.springframework.osgi.context.event.OsgiBundleApplicationContextEvent;
import org.springframework.osgi.context.event.OsgiBundleApplicationContextListener;
import org.springframework.osgi.context.event.OsgiBundleContextFailedEvent;
import org.springframework.osgi.context.event.OsgiBundleContextRefreshedEvent;

/**
 * {@link BundleStarter} whose futures are completed by the Spring DM extender's context events, which it receives as
 * an {@link OsgiBundleApplicationContextListener} service. A bundle with no Spring context (no
 * <code>Spring-Context</code> header and no <code>META-INF/spring/*.xml</code>) is complete once started.
 */
final class StandardBundleStarter implements BundleStarter, OsgiBundleApplicationContextListener {

    private static final String SPRING_CONTEXT_HEADER = "Spring-Context";

    /**
     * One future per bundle with a Spring context, made by whichever comes first: the event or the wait.
     */
    private final Map<Bundle, ApplicationContextFuture> futures = new HashMap<Bundle, ApplicationContextFuture>();

    public Future<ApplicationContext> start(Bundle bundle) throws BundleException {
        // A bundle that is not active yet gets a fresh future, so a result from an earlier start is not returned.
        if (bundle.getState() != Bundle.ACTIVE) {
            // The removal shares the lock used by getFuture, so a concurrent event and the later
            // wait see the same fresh future.
            synchronized (this.futures) {
                this.futures.remove(bundle);
            }
        }
        bundle.start();
        // The future may already be done if the extender's event arrived during bundle.start.
        return awaitStart(bundle);
    }

    public Future<ApplicationContext> awaitStart(Bundle bundle) {
        if (!hasSpringContext(bundle)) {
            // A bundle with no Spring context completes at once with a null context.
            return new StaticFuture<ApplicationContext>(null);
        }
        return getFuture(bundle);
    }

    public void onOsgiApplicationEvent(OsgiBundleApplicationContextEvent event) {
        if (event instanceof OsgiBundleContextRefreshedEvent) {
            // The event can arrive before anyone waits. getFuture creates the future so the result
            // is kept for the later awaitStart.
            getFuture(event.getBundle()).handOff(event.getApplicationContext());
        } else if (event instanceof OsgiBundleContextFailedEvent) {
            getFuture(event.getBundle()).handOff(((OsgiBundleContextFailedEvent) event).getFailureCause());
        }
    }

    /**
     * The future is fetched or created under one lock, so the event handler and the waiter never
     * end up with two futures for one bundle.
     */
    private ApplicationContextFuture getFuture(Bundle bundle) {
        synchronized (this.futures) {
            ApplicationContextFuture future = this.futures.get(bundle);
            if (future == null) {
                future = new ApplicationContextFuture();
                this.futures.put(bundle, future);
            }
            return future;
        }
    }

    private static boolean hasSpringContext(Bundle bundle) {
        // Any value of the header counts, even one naming no files.
        if (bundle.getHeaders().get(SPRING_CONTEXT_HEADER) != null) {
            return true;
        }
        // The search is not recursive, so only XML files directly in META-INF/spring count.
        // findEntries returns null when there are none.
        Enumeration<?> entries = bundle.findEntries("META-INF/spring", "*.xml", false);
        return entries != null && entries.hasMoreElements();
    }
}
