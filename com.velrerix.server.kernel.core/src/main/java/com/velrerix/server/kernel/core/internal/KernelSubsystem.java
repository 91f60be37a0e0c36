package com.velrerix.server.kernel.core.internal;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.kernel.bootstrap.SubsystemContents;
import com.velrerix.server.kernel.core.BundleDescriptor;
import com.velrerix.server.kernel.core.BundleStarter;
import com.velrerix.server.kernel.core.FatalKernelException;
import com.velrerix.server.kernel.core.KernelException;
import com.velrerix.server.kernel.core.Subsystem;
import com.velrerix.server.kernel.core.SubsystemInstaller;
import com.velrerix.server.kernel.core.SubsystemRegistry;
import com.velrerix.server.kernel.core.diagnostics.KernelLogEvent;
import com.velrerix.server.kernel.core.internal.install.StandardSubsystemResolver;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * <p>
 * {@link Subsystem} implementation for the kernel subsystem.
 * </p>
 * <p>
 * The primary task here is to act as an installer for subsystems.
 * </p>
 */
final class KernelSubsystem extends AbstractSubsystem implements SubsystemInstaller {

    private static final LogService LOGGER = LogServiceFactory.getLogService();

    private static final Tracer TRACER = TracerFactory.createTracer(KernelSubsystem.class);

    private static final String PRIMORDIAL_SUBSYSTEM_NAME = "com.velrerix.server.primordial";
    
    private final Bundle kernelBundle;

    private final SubsystemInstaller subsystemInstaller;
    
    private final BundleStarter starter;
    
    private ServiceRegistration subsystemRegistryServiceRegistration;
    
    private Subsystem ffdcSubsystem;

    /**
     * {@link KernelSubsystem} constructor. This constructor is nothing special. It just sets up the managed subsystem
     * implementation and marks it as installed. It can do so because if you can see the constructor (construct an
     * instance) then the kernel subsystem is already installed.
     * 
     * @param kernelBundle kernel bundle
     * @param framework OSGi framework
     * @param bootstrapConfiguration bootstrap configuration
     * @param starter bundle starter
     */
    public KernelSubsystem(Bundle kernelBundle, OsgiFramework framework, BootstrapConfiguration bootstrapConfiguration,
        BundleStarter starter) {
        
        super(new StandardSubsystemRegistry(framework), "com.velrerix.server.kernel");
        
        this.kernelBundle = kernelBundle;
        
        this.starter = starter;

        // The kernel subsystem's only bundle is the kernel bundle.
        setBundles(Collections.singletonList(kernelBundle));

        // installBaseSubsystems needs this installer, so it must be set before that call.
        this.subsystemInstaller = new StandardSubsystemInstaller(getSubsystemRegistry(), new StandardSubsystemResolver(bootstrapConfiguration));
        installBootSubsystems();
        LOGGER.log(KernelLogEvent.INSTALLED_BOOT_SUBSYSTEMS);

        installBaseSubsystems();
        LOGGER.log(KernelLogEvent.INSTALLED_BASE_SUBSYSTEMS);

        // This is reached only if both the boot and the base installs finished without throwing.
        setInstalled();
    }

    /**
     * Start the kernel subsystem, and all of the others in the kernel as well.
     */
    @Override
    protected void doStart() {
        BundleContext kernelBundleContext = kernelBundle.getBundleContext();

        // The registry is published before any subsystem starts, with no service properties, and
        // is withdrawn again in doStop.
        this.subsystemRegistryServiceRegistration = kernelBundleContext.registerService(SubsystemRegistry.class.getName(), getSubsystemRegistry(), null);

        // Start FFDC and wait for it to finish starting.
        ffdcSubsystem.start();
        for (BundleDescriptor bundle : ffdcSubsystem.getBundleDescriptors()) {
            Future<?> future = starter.awaitStart(bundle.getBundle());
            try {
                // Each FFDC bundle gets its own 60-second limit, so with three bundles the whole
                // wait can take up to 180 seconds.
                future.get(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Interruption, a failed start and a timeout all abort kernel start as fatal,
                // because the other subsystems are only started after FFDC is up.
                throw new FatalKernelException("Interrupted waiting for FFDC subsystem.", e);
            } catch (ExecutionException e) {
                // The underlying start failure is passed on, not the ExecutionException that wraps
                // it.
                throw new FatalKernelException("Error starting FFDC subsystem.", e.getCause());
            } catch (TimeoutException e) {
                throw new FatalKernelException("Timeout waiting for FFDC subsystem.");
            }
            
        }
        
        for (Subsystem subsystem : getSubsystemRegistry().getSubsystems()) {
            // This subsystem is already starting, and FFDC was started and waited for above, so
            // both are skipped here.
            if (subsystem != this && subsystem != ffdcSubsystem) {
                // TODO This notification just serves to tell the subsystem that it is now started. Don't we have a better way to deal with this?
                subsystem.start();
            }
        }
    }

    /**
     * Install the subsystems that configure the OSGi framework so task subsystems can then be installed. This is done
     * in two steps.
     * 
     * <ol>
     * <li>Add the primordial subsystem with no bundles.</li>
     * <li>Install the boot subsystems. These subsystems are provided as configuration to the server.</li>
     * </ol>
     */
    private void installBootSubsystems() {
        // Start with the primordial subsystem.
        TRACER.traceInfo("Installing '%s' subsystem", PRIMORDIAL_SUBSYSTEM_NAME);
        ManagedSubsystem primordialSubsystem =
            new StaticSubsystem(getSubsystemRegistry(), PRIMORDIAL_SUBSYSTEM_NAME, new ArrayList<>(0));
        // The primordial subsystem is registered before any boot subsystem and has no bundles.
        getSubsystemRegistry().setPrimordialSubsystem(primordialSubsystem);
        TRACER.traceInfo("Installed '%s' subsystem", PRIMORDIAL_SUBSYSTEM_NAME);

        // Now install the boot subsystems.
        TRACER.traceInfo("Installing boot subsystems");
        BundleContext bundleContext = kernelBundle.getBundleContext();
        ServiceReference subsystemContentsRef = bundleContext.getServiceReference(SubsystemContents.class.getName());
        // The boot subsystem list comes from a SubsystemContents service found through the kernel
        // bundle's context.
        SubsystemContents bootConfiguration = (SubsystemContents) bundleContext.getService(subsystemContentsRef);
        for (SubsystemContents.SubsystemConfiguration configuration : bootConfiguration.getSubsystemConfigurations()) {
            Subsystem subsystem = new StaticSubsystem(getSubsystemRegistry(), configuration.getSubsystemName(), configuration.getBundles());
            TRACER.traceInfo("Installed boot subsystem '%s'", subsystem.getName());
        }

        // The service is released once, after all boot subsystems have been created.
        bundleContext.ungetService(subsystemContentsRef);

        TRACER.traceInfo("Installed boot subsystems");
    }

    /**
     * <p>
     * Install the various base subsystems.
     * </p>
     * 
     * <p>
     * <em>Note</em>: The FFDCSubsystem is installed and started first to ensure that other subsystems can be marked
     * FFDC compliant.
     * </p>
     */
    private void installBaseSubsystems() {
        try {
            // FFDC is installed first and kept in a field so that doStart can start it and wait
            // for it before the rest.
            this.ffdcSubsystem = subsystemInstaller.installSubsystem("com.velrerix.server.ffdc");

            subsystemInstaller.installSubsystem("com.velrerix.server.config");
            subsystemInstaller.installSubsystem("com.velrerix.server.concurrent");
            subsystemInstaller.installSubsystem("com.velrerix.server.io");
            subsystemInstaller.installSubsystem("com.velrerix.server.control");
            subsystemInstaller.installSubsystem("com.velrerix.server.deployer");
            subsystemInstaller.installSubsystem("com.velrerix.server.system");
            subsystemInstaller.installSubsystem("com.velrerix.server.management.proxy");
            subsystemInstaller.installSubsystem("com.velrerix.server.profile");
        } catch (KernelException e) {
            // The first install failure ends the sequence, so the subsystems after it in the list
            // are not installed.
            throw new FatalKernelException("Exception installing base subsystem", e);
        }
    }

    /**
     * Stop the kernel subsystem, which by extension, stops all of the installed server subsystems.
     */
    @Override
    public void doStop() {
        for (Subsystem subsystem : getSubsystemRegistry().getSubsystems()) {
            // FFDC is stopped here together with the others. Only this subsystem is left out, and
            // it is stopped last through super.doStop.
            if (subsystem != this ) {
                subsystem.stop();
            }
        }

        // This removes the registration made in doStart, and only after every other subsystem has
        // been stopped.
        this.subsystemRegistryServiceRegistration.unregister();

        super.doStop();
    }

    /**
     * Uninstall the server subsystems.
     */
    @Override
    public void doUninstall() {
        for (Subsystem subsystem : getSubsystemRegistry().getSubsystems()) {
            // Every other subsystem is uninstalled before this one.
            if (subsystem != this ) {
                subsystem.uninstall();
            }
        }

        super.doUninstall();
    }

    /*
     * SubsystemInstaller
     */

    /**
     * Delegate subsystem installation to the configured subsystem installer.
     * 
     * @param name name of the subsystem to install
     */
    public Subsystem installSubsystem(String name) throws KernelException {
        return subsystemInstaller.installSubsystem(name);
    }
}
