/*
 * Checks that a registry finds subsystems both by name and by each bundle they hold, and gives
 * null for an unknown name or bundle. No register method is called, so constructing each
 * StaticSubsystem with the registry must be what makes it findable.
 */
package com.velrerix.server.kernel.core.internal;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class StandardSubsystemRegistryTests {

    @Test
    public void subsystemsAreFoundByNameAndByBundle() {
        StandardSubsystemRegistry registry = new StandardSubsystemRegistry(null);
        Bundle a = TestBundles.bundle(new Hashtable<String, String>());
        Bundle b = TestBundles.bundle(new Hashtable<String, String>());
        StaticSubsystem first = new StaticSubsystem(registry, "first", Arrays.asList(a));
        StaticSubsystem second = new StaticSubsystem(registry, "second", Arrays.asList(b));

        assertSame(second, registry.getSubsystemByName("second"));
        assertSame(first, registry.getSubsystemByBundle(a));
        assertSame(second, registry.getSubsystemByBundle(b));
        assertNull(registry.getSubsystemByName("third"));
        // A new proxy bundle equals only itself, so it matches no subsystem's bundle list.
        assertNull(registry.getSubsystemByBundle(TestBundles.bundle(new Hashtable<String, String>())));
    }
}
