/*
 * Checks that an exception thrown in woven code reaches the FFDCService in the coordinator's
 * bundle context. FFDCCoordinator and Woven are defined by BundleLoader, which implements
 * BundleReference, so FrameworkUtil.getBundle resolves the coordinator to a proxy bundle whose
 * context hands out a recording service.
 */
package com.velrerix.server.serviceability.ffdc.aspects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleReference;
import org.osgi.framework.ServiceReference;

import com.velrerix.server.serviceability.ffdc.FFDCService;

public class FFDCCoordinatorTest {

    @Test
    public void runtimeExceptionEscapingWovenCodeIsHandedToTheFFDCService() throws Exception {
        final List<Throwable> dumped = new ArrayList<Throwable>();
        FFDCService service = new FFDCService() {
            public void generateDump(Throwable e) {
                dumped.add(e);
            }
        };
        // getServiceReference answers with a reference proxy and getService with the recording
        // service; ungetService gets false.
        BundleContext context = proxy(BundleContext.class, "getServiceReference", proxy(ServiceReference.class, null, null, null, null), "getService", service);
        Bundle bundle = proxy(Bundle.class, "getBundleContext", context, null, null);

        // The coordinator finds its bundle through its class loader, as in the framework.
        ClassLoader bundleLoader = new BundleLoader(bundle);
        try {
            // Loading by name through BundleLoader makes it define Woven, and through Woven's
            // references the coordinator too; reflection wraps the rethrown exception in
            // InvocationTargetException.
            bundleLoader.loadClass(Woven.class.getName()).getMethod("fail").invoke(null);
            fail();
        } catch (InvocationTargetException e) {
            // The service got exactly the exception that escaped, and only once.
            assertEquals(Collections.singletonList(e.getCause()), dumped);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, final String method1, final Object answer1, final String method2, final Object answer2) {
        return (T) Proxy.newProxyInstance(FFDCCoordinatorTest.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Methods other than the two named get FALSE when they return boolean, since null
                // would fail unboxing to the primitive, and null otherwise.
                return method.getName().equals(method1) ? answer1 : method.getName().equals(method2) ? answer2
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    private static final class BundleLoader extends ClassLoader implements BundleReference {
        private final Bundle bundle;

        BundleLoader(Bundle bundle) {
            super(FFDCCoordinatorTest.class.getClassLoader());
            this.bundle = bundle;
        }

        public Bundle getBundle() {
            return this.bundle;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only these two classes are defined here; FFDCService and the OSGi types come from
            // the parent, so the coordinator's cast uses the test's FFDCService class.
            if (!name.equals(FFDCCoordinator.class.getName()) && !name.equals(Woven.class.getName())) {
                return super.loadClass(name, resolve);
            }
            // Reuses a class already defined, since defining the same name twice in one loader
            // throws LinkageError.
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    // Reads the class bytes as a file path, which needs the class files on the
                    // file system rather than inside a JAR.
                    byte[] bytes = Files.readAllBytes(Paths.get(getResource(name.replace('.', '/') + ".class").toURI()));
                    loaded = defineClass(name, bytes, 0, bytes.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return loaded;
        }
    }

    /** Woven as ajc weaves the FFDC advice into a method. */
    public static final class Woven {
        public static void fail() {
            try {
                throw new IllegalStateException("escaping");
            } catch (RuntimeException re) {
                // The counter is above zero only while the coordinator's advice runs, so an
                // exception from code the FFDC service calls is not handed back to it.
                if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
                    FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(re);
                }
                throw re;
            }
        }
    }
}
