/*
 * Starts an Equinox framework for each test and wires a control exporter that publishes through
 * its service registry to an importer that turns control services into MBeans on a private MBean
 * server, stopping both afterwards. The first test follows one control through export, invocation,
 * retraction, bulk retraction and importer shutdown, checking the registered names at each step.
 * The second registers a control-marked service under a class no bundle can load and expects no
 * MBean and a CN0002E log entry.
 */
package com.velrerix.server.control.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrerix.server.osgi.framework.BundleInstaller;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.serviceability.ffdc.FFDCService;
import com.velrerix.server.serviceability.logging.internal.LoggingBootstrap;
import com.velrerix.server.serviceability.output.internal.ServiceabilityOutputBootstrap;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * Exports controls through a running framework's service registry and reads the MBeans the importer makes of them.
 */
public class ControlImportTest {

    private Framework framework;

    /**
     * Private MBean server, so the name queries see only this test's MBeans and none of the
     * platform's.
     */
    private final MBeanServer mBeanServer = MBeanServerFactory.newMBeanServer();

    private ServiceRegistryControlExporter exporter;

    private MBeanRegisteringControlImporter importer;

    @Before
    public void startFramework() throws Exception {
        Map<String, String> configuration = new HashMap<String, String>();
        // A fresh temp configuration area, cleaned on first init, so no bundles or state carry
        // over between tests.
        configuration.put("osgi.configuration.area", Files.createTempDirectory("osgi").toString());
        configuration.put("org.osgi.framework.storage.clean", "onFirstInit");
        framework = new EquinoxFactory().newFramework(configuration);
        framework.start();
        final BundleContext context = framework.getBundleContext();
        exporter = new ServiceRegistryControlExporter(new OsgiFramework() {

            public BundleContext getBundleContext() {
                return context;
            }

            public BundleInstaller getBundleInstaller() {
                return null;
            }

            // Every class is attributed to the framework's system bundle.
            public Bundle getClassBundle(Class<?> clazz) {
                return framework;
            }
        });
        importer = new MBeanRegisteringControlImporter(context, new ReflectionBasedModelMBeanInfoAssembler(), new MBeanServerLocator() {

            public MBeanServer locateDefaultMBeanServer() {
                return mBeanServer;
            }
        });
    }

    @After
    public void stopFramework() throws Exception {
        // Shutting the importer down removes its MBeans, as the first test checks, before the
        // framework itself stops.
        importer.shutdown();
        framework.stop();
        framework.waitForStop(10000);
    }

    @Test
    public void controlBecomesMBeanUntilRetracted() throws Exception {
        final AtomicInteger dumps = new AtomicInteger();
        // The control exports itself when constructed, which the invoke just below relies on,
        // since it addresses the MBean without any explicit export.
        StandardSystemDumpControl control = new StandardSystemDumpControl(new FFDCService() {

            public void generateDump(Throwable e) {
                dumps.incrementAndGet();
            }
        }, exporter);
        ObjectName name = new ObjectName("com.velrerix.server:type=SystemDumpControl");
        // The MBean operation reaches the FFDC stub, so exactly one dump is counted.
        mBeanServer.invoke(name, "generateDump", null, null);
        assertEquals(1, dumps.get());

        // The name property becomes an extra key of the ObjectName, next to type.
        exporter.exportControl(control, SystemDumpControl.class, Collections.singletonMap("name", "second"));
        assertTrue(mBeanServer.isRegistered(new ObjectName("com.velrerix.server:type=SystemDumpControl,name=second")));

        // retract removes the MBean of the constructor's export; retractControls then clears every
        // remaining one, including 'second', leaving no names in the domain.
        control.retract();
        assertFalse(mBeanServer.isRegistered(name));
        exporter.retractControls();
        assertEquals(0, mBeanServer.queryNames(new ObjectName("com.velrerix.server:*"), null).size());

        // Left unretracted on purpose, so the zero count after shutdown shows the importer itself
        // unregisters its MBeans.
        exporter.exportControl(control, SystemDumpControl.class, Collections.singletonMap("name", "third"));
        importer.shutdown();
        assertEquals(0, mBeanServer.queryNames(new ObjectName("com.velrerix.server:*"), null).size());
    }

    @Test
    public void registrationClassThatCannotBeLoadedIsLogged() throws Exception {
        File logs = Files.createTempDirectory("logs").toFile();
        ServiceabilityOutputBootstrap.start();
        LoggingBootstrap.start(logs.getPath(), ServiceabilityOutputBootstrap.getDestinationRegistry(),
            ServiceabilityOutputBootstrap.getEntryPublisherFactory());
        Hashtable<String, String> properties = new Hashtable<String, String>();
        // Marks the service as a control of type Missing, registered under a class name no bundle
        // provides, so the importer cannot load its registration class.
        properties.put("com.velrerix.server.control", "true");
        properties.put("com.velrerix.server.control.type", "Missing");
        // A ServiceFactory is used because the framework does not check it against the named class
        // at registration, as it would for a plain service object.
        framework.getBundleContext().registerService("test.NoSuchControl", new ServiceFactory() {

            public Object getService(Bundle bundle, ServiceRegistration registration) {
                return new Object();
            }

            public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
            }
        }, properties);

        // OSGi delivers service events to listeners synchronously, so the importer has already
        // handled the registration when this runs.
        assertEquals(0, mBeanServer.queryNames(new ObjectName("com.velrerix.server:*"), null).size());
        String log = new String(Files.readAllBytes(new File(logs, "log.log").toPath()));
        // The event code is followed by the registration class name as its first insert.
        assertTrue(log, log.contains("CN0002E test.NoSuchControl"));
    }
}
