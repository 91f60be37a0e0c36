/*
 * Tests StandardBundleStarter's futures. A Spring bundle's future completes with the context from
 * its refreshed event, whether the event comes before or after the wait. A bundle without a Spring
 * context gets a future that is already done and holds null.
 */
package com.velrerix.server.kernel.core.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.springframework.context.ApplicationContext;
import org.springframework.osgi.context.event.OsgiBundleContextRefreshedEvent;

public class StandardBundleStarterTests {

    private final StandardBundleStarter starter = new StandardBundleStarter();

    @Test
    public void springBundleCompletesOnItsRefreshedEventEvenOneThatCameFirst() throws Exception {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        // Any Spring-Context header value makes the starter treat the bundle as having a Spring
        // context.
        headers.put("Spring-Context", "*");
        Bundle early = TestBundles.bundle(headers);
        Bundle late = TestBundles.bundle(headers);
        // A proxy context whose every method returns null; only its identity matters, and
        // assertSame checks that.
        ApplicationContext context = (ApplicationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ApplicationContext.class }, new InvocationHandler() {

                public Object invoke(Object proxy, Method method, Object[] args) {
                    return null;
                }
            });

        // The event arrives before any wait, so it creates the bundle's future and completes it;
        // awaitStart then finds that same future.
        this.starter.onOsgiApplicationEvent(new OsgiBundleContextRefreshedEvent(context, early));
        assertSame(context, this.starter.awaitStart(early).get(1, TimeUnit.SECONDS));

        // No event has been sent for this bundle yet, so its future stays open until the event
        // below completes it.
        Future<ApplicationContext> future = this.starter.start(late);
        assertFalse(future.isDone());
        this.starter.onOsgiApplicationEvent(new OsgiBundleContextRefreshedEvent(context, late));
        assertSame(context, future.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void bundleWithoutSpringContextIsDoneOnceStarted() throws Exception {
        // The empty headers give no Spring-Context header, and the test expects no Spring XML
        // entries either, so the future is completed at once with null.
        Future<ApplicationContext> future = this.starter.start(TestBundles.bundle(new Hashtable<String, String>()));
        assertTrue(future.isDone());
        assertNull(future.get());
    }
}
