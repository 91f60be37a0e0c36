/*
 * Checks that ProfileConfiguration installs and starts the required subsystems of profile.config
 * and fails on one the registry can't provide. Every collaborator is a dynamic proxy; the
 * registry, the subsystems and the bundle context append to one calls list, so a single string
 * checks the order of installs, starts and registrations.
 */
package com.velrerix.server.profile.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.config.core.internal.StandardConfigTreeFactory;
import com.velrerix.server.kernel.core.Subsystem;
import com.velrerix.server.kernel.core.SubsystemRegistry;
import com.velrerix.server.management.proxy.profile.ProfileSubsystemInfo;
import com.velrerix.server.profile.core.FatalProfileException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class ProfileConfigurationTests {

    /**
     * Shared by every proxy of one test instance and never cleared, so the second construction
     * only appends; just the first trace is compared.
     */
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void installsAndStartsRequiredSubsystemsAndFailsWhenOneIsMissing() throws Exception {
        Path dir = Files.createTempDirectory("config");
        write(dir, "[\"test.required\"]");
        new ProfileConfiguration(new StandardConfigTreeFactory(bootstrap(dir), null, context()), context(), registry(), null, null);
        // The trace shows the required subsystem installed, started and registered under the
        // profile's name before the optional one is installed; the registry returns null for
        // test.optional and no failure is expected.
        assertEquals("[install test.required, start test.required, register test profile/test.required, install test.optional]",
            calls.toString());

        write(dir, "[\"test.required\", \"test.missing\"]");
        try {
            // The registry returns null for test.missing, which its place in the required list
            // makes fatal.
            new ProfileConfiguration(new StandardConfigTreeFactory(bootstrap(dir), null, context()), context(), registry(), null, null);
            fail();
        } catch (FatalProfileException e) {
            assertEquals("Required subsystem 'test.missing' was not found", e.getMessage());
        }
    }

    private static void write(Path dir, String subsystems) throws Exception {
        // Rewrites the whole file, so each construction reads only the subsystems given to this
        // call.
        Files.write(dir.resolve("profile.config"), ("{\"profile\": {\"version\": \"1.0\", \"name\": \"test profile\", \"subsystems\": "
            + subsystems + ", \"optionalSubsystems\": [\"test.optional\"]}}").getBytes(StandardCharsets.UTF_8));
    }

    /** A registry that installs only "test.required". */
    private SubsystemRegistry registry() {
        // Any method called on the registry is taken as an install of the name in its first
        // argument.
        return proxy(SubsystemRegistry.class, new InvocationHandler() {

            public Object invoke(Object proxy, Method method, Object[] args) {
                final String name = (String) args[0];
                calls.add("install " + name);
                // Names other than test.required get null, the not-found answer; test.required
                // gets a subsystem proxy whose start call is recorded.
                return !name.equals("test.required") ? null : proxy(Subsystem.class, new InvocationHandler() {

                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("start")) {
                            calls.add("start " + name);
                        }
                        return name;
                    }
                });
            }
        });
    }

    private static BootstrapConfiguration bootstrap(final Path configDir) {
        return proxy(BootstrapConfiguration.class, new InvocationHandler() {

            public Object invoke(Object proxy, Method method, Object[] args) {
                // Whatever the method, the bootstrap answers with the one configuration directory.
                return new String[] { configDir.toString() };
            }
        });
    }

    /** The profile bundle's context: its resources are the class path, its registrations are recorded. */
    private BundleContext context() {
        final Bundle bundle = proxy(Bundle.class, new InvocationHandler() {

            public Object invoke(Object proxy, Method method, Object[] args) {
                // Resources resolve against the ProfileConfiguration class, so the profile's own
                // resources come from the test class path.
                return method.getName().equals("getResource") ? ProfileConfiguration.class.getResource((String) args[0]) : null;
            }
        });
        return proxy(BundleContext.class, new InvocationHandler() {

            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("registerService") && args[0].equals(ProfileSubsystemInfo.class.getName())) {
                    ProfileSubsystemInfo info = (ProfileSubsystemInfo) args[1];
                    calls.add("register " + info.getProfileName() + "/" + info.getSubsystemName());
                }
                // getBundle gives the proxy bundle; every other call, registerService included,
                // returns null.
                return method.getName().equals("getBundle") ? bundle : null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The proxy implements only the given interface and is created in that interface's class
        // loader.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
