package com.velrerix.server.kernel.bootstrap;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.osgi.framework.BundleInstaller;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;

/**
 * This bootstraps the SpringSourceÂ® dm Server kernel by installing and starting key subsystems.
 *
 */
public final class KernelBootstrap {

    /**
     * The symbolic name of the subsystem containing the serviceability functionality.
     */
    public static final String SERVICEABILITY_SUBSYSTEM_NAME = "com.velrerix.server.serviceability";

    /**
     * The symbolic name of the subsystem containing the common functionality.
     */
    public static final String COMMON_SUBSYSTEM_NAME = "com.velrerix.server.common";

    private final OsgiFramework osgi;

    /**
     * Holds only the bundles installed through installBundle(String, String). Bundles installed
     * directly through the installer are not recorded.
     */
    private final SubsystemContents subsystemContents = new StandardSubsystemContents();

    private ServiceRegistration subsystemContentsReg;

    /**
     * Creates a new KernelBootstrap and registers the bootstrap configuration as a service.
     *
     * @param osgi a reference to the OsgiFramework.
     */
    public KernelBootstrap(OsgiFramework osgi, BootstrapConfiguration bootstrapConfiguration) {
        this.osgi = osgi;
        // The registration handle is not kept, so this service stays registered for the
        // framework's lifetime.
        this.osgi.getBundleContext().registerService(BootstrapConfiguration.class.getName(), bootstrapConfiguration, null);

    }

    public void start() throws BundleException, UnableToSatisfyDependenciesException {
        // first thing we want to install is the aspect libraries ...
        installBundle(SERVICEABILITY_SUBSYSTEM_NAME, "com.velrerix.server.serviceability.tracing.aspects").start();

        BundleInstaller installer = osgi.getBundleInstaller();

        // install and start the equinox cm
        Bundle equinoxConfigAdmin = installer.installBundle("org.eclipse.equinox.cm");
        equinoxConfigAdmin.start();

        // Both bundles are installed without being started. Their constraints are then satisfied
        // together, and only the extender is started; the kernel.dm bundle is never started here.
        Bundle dmExtender = installer.installBundle("org.springframework.osgi.extender", false);
        Bundle dmFragment = installer.installBundle("com.velrerix.server.kernel.dm", false);
        installer.satisfyConstraints(new Bundle[] {dmExtender, dmFragment});
        dmExtender.start();

        installBundle(SERVICEABILITY_SUBSYSTEM_NAME, "com.velrerix.server.serviceability.ffdc").start();
        installBundle(COMMON_SUBSYSTEM_NAME, "com.velrerix.server.common.math").start();

        // SubsystemContents is visible as a service only while kernel core is installed and
        // started, and is retracted even if either step throws.
        publishSubsystemContents();
        try {
            Bundle bundle = installer.installBundle("com.velrerix.server.kernel.core");
            // The bundle is started only if it is not already active.
            if (bundle.getState() != Bundle.ACTIVE) {
                bundle.start();
            }
        } finally {
            retractSubsystemContents();
        }
    }

    private void publishSubsystemContents() {
        this.subsystemContentsReg = this.osgi.getBundleContext().registerService(SubsystemContents.class.getName(), this.subsystemContents, null);
    }

    private void retractSubsystemContents() {
        this.subsystemContentsReg.unregister();
    }

    private Bundle installBundle(String subsystemName, String bundleSymbolicName) throws BundleException, UnableToSatisfyDependenciesException {
        Bundle bundle = this.osgi.getBundleInstaller().installBundle(bundleSymbolicName);
        this.subsystemContents.addBundle(subsystemName, bundle);
        return bundle;
    }
}
