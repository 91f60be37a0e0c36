/*
 * Drives the entry/exit aspect through a hand-woven method, with one proxy serving as every output
 * service. The proxy records each published entry naming the woven class and calls the woven
 * method again from inside the advice. The test then checks that one normal call and one throwing
 * call give exactly four entries, so the nested calls made while tracing add none.
 */
package com.velrerix.server.serviceability.tracing.aspects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.junit.Test;

import com.velrerix.server.serviceability.output.Destination;
import com.velrerix.server.serviceability.output.DestinationRegistry;
import com.velrerix.server.serviceability.output.Entry;
import com.velrerix.server.serviceability.output.EntryFilter;
import com.velrerix.server.serviceability.output.EntryFilterFactory;
import com.velrerix.server.serviceability.output.EntryPublisher;
import com.velrerix.server.serviceability.output.EntryPublisherFactory;
import com.velrerix.server.serviceability.tracing.CallContextHolder;
import com.velrerix.server.serviceability.tracing.internal.TracingBootstrap;

public class EntryExitTraceAspectTest {

    private static final List<String> TRACE = new ArrayList<String>();

    @Test
    public void wovenMethodIsTracedOnEntryAndExitButNotWhileTracing() {
        // One stand-in plays registry, destination, filter (accepting all) and publisher, which
        // records the woven class's entries and calls the woven method again from within the advice.
        Object capture = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DestinationRegistry.class,
            Destination.class, EntryFilterFactory.class, EntryFilter.class, EntryPublisherFactory.class, EntryPublisher.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Only entries whose text names the woven class are recorded. Calling run here
                    // happens while the aspect holds the cflow counter, so its advice is skipped.
                    // Otherwise each record would trace and record again with no end.
                    if (method.getName().equals("publish") && ((Entry) args[0]).getText().contains(Woven.class.getName())) {
                        TRACE.add(((Entry) args[0]).getText());
                        Woven.run(false);
                    }
                    Class<?> type = method.getReturnType();
                    // Boolean methods answer true, so the filter passes everything. Methods whose
                    // return type the proxy implements, such as the create methods, get the proxy
                    // itself, and void and other methods get null.
                    return type == boolean.class ? Boolean.TRUE : type.isInstance(proxy) ? proxy : null;
                }
            });
        TracingBootstrap.start((DestinationRegistry) capture, (EntryFilterFactory) capture, (EntryPublisherFactory) capture, null, null);

        Woven.run(false);
        try {
            Woven.run(true);
            fail();
        } catch (IllegalStateException expected) {
        }
        // Entry and exit of run(false), then the entry and thrown exit of run(true).
        assertEquals(TRACE.toString(), 4, TRACE.size());
        assertTrue(TRACE.get(0).contains(" > run") && TRACE.get(1).contains(" < run") && TRACE.get(2).contains(" > run"));
        assertTrue(TRACE.get(3).contains(" < run") && TRACE.get(3).contains("IllegalStateException: failed"));
        // Traces after the method has returned don't carry its location
        assertEquals("unknown", CallContextHolder.getContext().getCallingMethod());
    }

    /** Woven as ajc weaves the tracing advice into a public method. */
    public static final class Woven {

        private static final JoinPoint.StaticPart ajc$tjp_0;

        private static final EntryExitTraceAspect ajc$ptwAspectInstance;

        public static String run(boolean fail) {
            try {
                // The advice runs only when the counter isn't held, that is when no tracing advice
                // is running on this thread.
                if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                    ajc$ptwAspectInstance.ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(ajc$tjp_0);
                }
                if (fail) {
                    throw new IllegalStateException("failed");
                }
                if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                    ajc$ptwAspectInstance.ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(ajc$tjp_0);
                }
                return "ok";
            } catch (Throwable e) {
                if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                    ajc$ptwAspectInstance.ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(e, ajc$tjp_0);
                }
                throw e;
            }
        }

        static {
            Factory factory = new Factory("EntryExitTraceAspectTest.java", Woven.class);
            ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "run", Woven.class.getName(), "boolean:", "fail:", "", "java.lang.String"), 64);
            // The aspect instance is made for Woven's class name, which is the name the handler
            // looks for in entry texts.
            ajc$ptwAspectInstance = EntryExitTraceAspect.ajc$createAspectInstance(Woven.class.getName());
        }
    }
}
