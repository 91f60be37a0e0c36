/*
 * Checks that the registry walks its creators and returns the first non-null context, passing over
 * a creator that returns null and never asking a later one.
 */
package com.velrerix.server.kernel.dm;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.DelegatedExecutionOsgiBundleApplicationContext;
import org.springframework.osgi.context.support.OsgiBundleXmlApplicationContext;
import org.springframework.osgi.extender.OsgiApplicationContextCreator;

public class OsgiApplicationContextCreatorRegistryTests {

    private static OsgiApplicationContextCreator creator(final DelegatedExecutionOsgiBundleApplicationContext applicationContext) {
        return new OsgiApplicationContextCreator() {

            public DelegatedExecutionOsgiBundleApplicationContext createApplicationContext(BundleContext bundleContext) {
                return applicationContext;
            }
        };
    }

    @Test
    public void firstCreatorReturningAContextWins() throws Exception {
        DelegatedExecutionOsgiBundleApplicationContext first = new OsgiBundleXmlApplicationContext();
        // Registration is static and the copy-on-write set keeps insertion order, so this
        // null-returning creator is asked first. Each anonymous creator is a distinct object, so
        // none is dropped as a duplicate. Creators stay registered after the test ends.
        OsgiApplicationContextCreatorRegistry.registerContextCreator(creator(null));
        OsgiApplicationContextCreatorRegistry.registerContextCreator(creator(first));
        OsgiApplicationContextCreatorRegistry.registerContextCreator(creator(new OsgiBundleXmlApplicationContext()));

        // A null BundleContext is enough because the stub creators ignore their argument.
        assertSame(first, new OsgiApplicationContextCreatorRegistry().createApplicationContext(null));
    }
}
