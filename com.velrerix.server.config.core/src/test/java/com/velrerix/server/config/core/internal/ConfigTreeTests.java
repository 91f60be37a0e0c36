/*
 * Tests how the config tree factory chooses a config file and how the schema validator logs each
 * violation, using temp directories and JDK proxies for the bootstrap and OSGi types. The first
 * test expects the bundle default while no user file exists, then adds unversioned, in-range and
 * out-of-range versioned files and expects the in-range one. The second writes one file whose
 * config points each break one schema rule, checks that only 'good' validates and that every
 * expected event code reaches the log, then checks that a schema that does not parse fails
 * fatally.
 */
package com.velrerix.server.config.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.config.core.ConfigTree;
import com.velrerix.server.config.core.FatalConfigurationException;
import com.velrerix.server.config.core.internal.validate.ConfigValidator;
import com.velrerix.server.config.core.internal.validate.StandardEngineConfigPointValidatorFactory;
import com.velrerix.server.serviceability.logging.internal.LoggingBootstrap;
import com.velrerix.server.serviceability.output.internal.ServiceabilityOutputBootstrap;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class ConfigTreeTests {

    /**
     * Body of a config point with a %s name; the validation test derives each bad point from it by
     * string replacement, so those replacements depend on this exact text, such as '"3"' and
     * '10,'.
     */
    private static final String SAMPLE = "\"version\": \"1.5\", \"name\": \"%s\", \"level\": \"high\", \"port\": 65534, \"retries\": 10, "
        + "\"since\": \"3\", \"hosts\": [\"a\", \"b\"], \"limits\": {\"count\": 2}";

    @Test
    public void userConfigInPreferredVersionRangeIsChosenOverOthersAndTheBundleDefault() throws Exception {
        Path dir = Files.createTempDirectory("config");
        StandardConfigTreeFactory factory = new StandardConfigTreeFactory(bootstrap(dir), null, context());
        // The temp dir is still empty, so the value must come from the bundle's default, which
        // context() finds on the test class path.
        assertEquals("default", factory.createConfigTree("sample", context()).getStringValue("sample:name"));

        write(dir.resolve("sample.config"), "{\"sample\": {" + String.format(SAMPLE, "unversioned") + "}}");
        // Of the three files written, only this one's version, 1.5, is expected to win; the
        // unversioned and 2.0 files must lose to it.
        write(dir.resolve("sample-1.5.config"), "{\"sample\": {" + String.format(SAMPLE, "in range") + "}}");
        write(dir.resolve("sample-2.0.config"), "{\"sample\": {" + String.format(SAMPLE, "out of range") + "}}");
        ConfigTree tree = factory.createConfigTree("sample", context());
        assertEquals("in range", tree.getStringValue("sample:name"));
        assertEquals(2, tree.getIntValue("sample:limits.count"));
    }

    @Test
    public void schemaValidatesTreesAndLogsEachViolation() throws Exception {
        Path logs = Files.createTempDirectory("logs");
        // Logging is started so the validator's events reach log.log in the temp directory, which
        // is read below.
        ServiceabilityOutputBootstrap.start();
        LoggingBootstrap.start(logs.toString(), ServiceabilityOutputBootstrap.getDestinationRegistry(),
            ServiceabilityOutputBootstrap.getEntryPublisherFactory());
        ConfigValidator validator = new StandardEngineConfigPointValidatorFactory()
            .createConfigPointValidator(getClass().getResource("/META-INF/sample.configschema"));

        Path file = Files.createTempFile("trees", ".config");
        String good = String.format(SAMPLE, "good");
        // Each point breaks one rule: missing drops level, extra adds colour, enum uses medium,
        // range sets port to 65535 and retries to -1, version makes since 'x.y' and version '2.0',
        // and list turns hosts into a scalar.
        write(file, "{\"good\": {" + good + "}, \"missing\": {" + good.replace("\"level\": \"high\", ", "")
            + "}, \"extra\": {" + good + ", \"colour\": \"red\"}, \"enum\": {" + good.replace("high", "medium")
            + "}, \"range\": {" + good.replace("65534", "65535").replace("10,", "-1,") + "}, \"version\": {"
            + good.replace("\"3\"", "\"x.y\"").replace("1.5", "2.0") + "}, \"list\": {" + good.replace("[\"a\", \"b\"]", "\"a\"") + "}}");
        JsonConfigTree tree = new JsonConfigTree(file.toUri().toURL());
        for (String point : tree.getConfigPointNames()) {
            // The point name is the assertion message, and only 'good' may pass validation.
            assertEquals(point, point.equals("good"), validator.validate(tree.getConfigPoint(point).getRootNode()));
        }
        String log = new String(Files.readAllBytes(logs.resolve("log.log")), StandardCharsets.UTF_8);
        for (String event : new String[] { "CF0012E missing level", "CF0011E extra colour", "CF0006E enum:level medium",
            "CF0008E range:port 65535", "CF0008E range:retries -1", "CF0009E version:since x.y", "CF0010E version:version 2.0",
            "CF0004E list:hosts" }) {
            assertTrue(event + " in " + log, log.contains(event));
        }
        // No log entry may carry a path of the good point.
        assertFalse(log, log.contains(" good:"));

        // Text that does not parse as a schema, to check the fatal error and its exact message.
        write(file, "sample : { name : String ");
        try {
            new StandardEngineConfigPointValidatorFactory().createConfigPointValidator(file.toUri().toURL());
            fail();
        } catch (FatalConfigurationException e) {
            assertEquals("Engine configuration point schema file does not parse", e.getMessage());
        }
    }

    private static void write(Path path, String text) throws Exception {
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The proxy answers getConfigPaths with the temp dir and returns null from every other method.
     */
    private static BootstrapConfiguration bootstrap(final Path configDir) {
        return proxy(BootstrapConfiguration.class, new InvocationHandler() {

            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getConfigPaths") ? new String[] { configDir.toString() } : null;
            }
        });
    }

    /** A bundle context whose bundle's resources are this test's class path. */
    private static BundleContext context() {
        // The bundle answers only getResource, and the context only getBundle; every other call
        // returns null.
        final Bundle bundle = proxy(Bundle.class, new InvocationHandler() {

            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getResource") ? ConfigTreeTests.class.getResource((String) args[0]) : null;
            }
        });
        return proxy(BundleContext.class, new InvocationHandler() {

            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getBundle") ? bundle : null;
            }
        });
    }

    /**
     * The unchecked cast holds because the proxy implements exactly the given interface.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
