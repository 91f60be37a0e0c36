/*
 * Builds bundles as dynamic proxies whose handler answers four methods by name and returns null
 * for every other call.
 */
package com.velrerix.server.kernel.core.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.osgi.framework.Bundle;

/**
 * Makes stand-in {@link Bundle}s: equal only to themselves, with the given headers, no entries and the RESOLVED state.
 */
final class TestBundles {

    static Bundle bundle(final Hashtable<String, String> headers) {
        return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
            new InvocationHandler() {

                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (name.equals("equals")) {
                        // Identity equality and the identity hash keep each proxy distinct from
                        // every other, so bundles used as map or set keys never collide by value.
                        return proxy == args[0];
                    } else if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    } else if (name.equals("getHeaders")) {
                        return headers;
                    } else if (name.equals("getState")) {
                        return Bundle.RESOLVED;
                    }
                    // Any other method gets null; for a method with a primitive return type, such
                    // as getBundleId, the proxy would throw NullPointerException when unboxing it.
                    return null;
                }
            });
    }
}
