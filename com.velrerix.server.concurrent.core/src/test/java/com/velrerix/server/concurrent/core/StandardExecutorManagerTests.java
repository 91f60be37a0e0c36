/*
 * Builds an executor manager over dynamic proxies for the bundle context and the subsystem
 * registry, runs tasks on a two-thread pool and checks the published ExecutorServiceInfo: its pool
 * sizes, its timing totals, and that its registration is withdrawn once the pool terminates. The
 * proxies record each registered service in a map until its registration is unregistered.
 */
package com.velrerix.server.concurrent.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrerix.server.kernel.core.SubsystemRegistry;
import com.velrerix.server.management.proxy.concurrent.ExecutorServiceInfo;
import com.velrerix.server.serviceability.tracing.internal.StandardTracingService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class StandardExecutorManagerTests {

    /** The services registered through the stand-in bundle context and not yet unregistered. */
    private final Map<Object, String> services = new ConcurrentHashMap<Object, String>();

    @Test
    public void executorRunsTasksReportsStatisticsAndIsPublishedUntilShutDown() throws Exception {
        StandardExecutorManager manager = new StandardExecutorManager(new StandardThreadManager(),
            stub(SubsystemRegistry.class, null), stub(BundleContext.class, null),
            new StandardTracingService(null, new InheritableThreadLocal<String>()));
        // The owner is null and the core and maximum sizes are 2, so the three tasks below share
        // at most two threads.
        ServerExecutorService executor = manager.newExecutorService("test-pool", null, 2, 2, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
        // Fails the test unless creating the executor has already registered its info.
        ExecutorServiceInfo info = info("test-pool");
        assertEquals(2, info.getMaximumPoolSize());

        final CountDownLatch ran = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    ran.countDown();
                }
            });
        }
        // Waits for all three tasks. Each sleeps 50 ms, so two threads need at least 100 ms.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // Three 50 ms sleeps add up to at least 150 ms of execution time.
        assertTrue(info.getExecutionTime() >= 150);
        // The average over three tasks is about a third of the total, so it is at least 50 ms and
        // at most half the total.
        assertTrue(info.getAverageExecutionTime() >= 50 && info.getAverageExecutionTime() <= info.getExecutionTime() / 2);
        assertEquals(2, info.getLargestPoolSize());

        // Termination must have unregistered this info by now.
        assertFalse(this.services.containsKey(info));
        // Some service is still registered under the ExecutorServiceInfo class name.
        assertTrue(this.services.containsValue(ExecutorServiceInfo.class.getName()));
        manager.shutdown();
    }

    private ExecutorServiceInfo info(String poolName) {
        for (Object service : this.services.keySet()) {
            // Finds the info by pool name among everything registered so far.
            if (service instanceof ExecutorServiceInfo && ((ExecutorServiceInfo) service).getPoolName().equals(poolName)) {
                return (ExecutorServiceInfo) service;
            }
        }
        throw new AssertionError(poolName + " not registered: " + this.services);
    }

    /** A stand-in whose registerService records the service, until its registration is unregistered. */
    private <T> T stub(Class<T> type, final Object registered) {
        // Every method returns null. registerService also records the service, and unregister on a
        // registration removes the service that registration was made for.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("registerService")) {
                    // args[1] is the service object and args[0] its class name. The returned
                    // registration proxy remembers the service so that its unregister can remove
                    // it.
                    services.put(args[1], (String) args[0]);
                    return stub(ServiceRegistration.class, args[1]);
                } else if (method.getName().equals("unregister")) {
                    services.remove(registered);
                }
                return null;
            }
        }));
    }
}
