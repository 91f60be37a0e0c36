/*
 * Launches the server from the command line. It builds the configuration from system properties
 * and server.config, optionally wipes the work, trace, logs and dump directories, and starts
 * serviceability output, tracing and logging. It then starts an Equinox framework and hands it to
 * KernelBootstrap, which installs the kernel bundles. Serviceability starts before the framework
 * so the starting event can be logged, and its services are published only once a bundle context
 * exists. Any exception during launch reaches the catch in main.
 */
package com.velrerix.server.kernel.bootstrap;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.framework.OsgiLauncher;
import com.velrerix.server.osgi.framework.equinox.EquinoxOsgiConfiguration;
import com.velrerix.server.osgi.framework.equinox.EquinoxOsgiLauncher;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.logging.internal.LoggingBootstrap;
import com.velrerix.server.serviceability.output.DestinationRegistry;
import com.velrerix.server.serviceability.output.EntryPublisherFactory;
import com.velrerix.server.serviceability.output.internal.ServiceabilityOutputBootstrap;
import com.velrerix.server.serviceability.tracing.internal.TracingBootstrap;

import java.io.File;

import org.osgi.framework.BundleContext;

/** This class is responsible for launching the SpringSourceÂ® dm Server kernel. */
public class Bootstrap {

    /**
     * Subdirectory names appended to the work directory to form the Equinox configuration and
     * install area paths.
     */
    private static final String EQUINOX_INSTALL = "equinox-install";
    private static final String EQUINOX_CONFIG = "equinox-config";

    /** The entry point for the non embedded server. */
    public static void main(String[] args) {
        // Set only after startServiceability returns, so the catch block knows whether the log
        // service can report the failure or the stack trace must go to the original standard
        // error.
        boolean loggingStarted = false;

        try {
            StandardBootstrapConfiguration bootstrapConfiguration = new StandardBootstrapConfiguration();
            // Cleaning precedes startServiceability, which is handed the same trace and logs
            // directories that a clean deletes.
            performCleanIfRequired(bootstrapConfiguration);
            startServiceability(bootstrapConfiguration);
            loggingStarted = true;

            LogServiceFactory.getLogService().log(KernelBootstrapLogEvent.SERVER_STARTING);

            EquinoxOsgiConfiguration configuration = createEquinoxConfiguration(bootstrapConfiguration);
            OsgiLauncher launcher = new EquinoxOsgiLauncher(configuration);
            OsgiFramework osgi = launcher.start();
            BundleContext bundleContext = osgi.getBundleContext();
            // Publishing needs the framework's bundle context, so it can only follow
            // launcher.start.
            publishServiceabilityServices(bundleContext);
            KernelBootstrap kernelBootstrap = new KernelBootstrap(osgi, bootstrapConfiguration);
            kernelBootstrap.start();

        } catch (Exception e) {
            if (loggingStarted) {
                LogServiceFactory.getLogService().log(KernelBootstrapLogEvent.SERVER_START_FAILED, e);
            } else {
                // logging has not yet been started, 
                // simply dump straight to the console
                e.printStackTrace(TracingBootstrap.getOriginalSystemErr());
            }
        }
    }

    /**
     * After the serviceability features are up and running, publish the serviceability services.
     */
    private static void publishServiceabilityServices(BundleContext bundleContext) {
        TracingBootstrap.publishServices(bundleContext);
        ServiceabilityOutputBootstrap.publishServices(bundleContext);
    }

    /**
     * Creates an EquinoxOsgiConfiguration object using the specified configuration.
     */
    private static EquinoxOsgiConfiguration createEquinoxConfiguration(StandardBootstrapConfiguration bootstrapConfiguration) {
        String[] searchPath = bootstrapConfiguration.getSearchPaths();
        String installPath = bootstrapConfiguration.getInstallPath();
        String workDirectory = bootstrapConfiguration.getWorkDirectory();
        EquinoxOsgiConfiguration configuration = new EquinoxOsgiConfiguration(
            workDirectory,
            installPath,
            bootstrapConfiguration.getHomeDirectory(), 
            searchPath);
        // Both areas sit under the work directory, so a clean of the work directory also removes
        // them. For example, a work directory of /srv/work gives /srv/work/equinox-config and
        // /srv/work/equinox-install.
        configuration.setConfigAreaPath(bootstrapConfiguration.getWorkDirectory() + File.separatorChar + EQUINOX_CONFIG);
        configuration.setInstallAreaPath(bootstrapConfiguration.getWorkDirectory() + File.separatorChar + EQUINOX_INSTALL);
        configuration.setJavaProfilePath(bootstrapConfiguration.getOSGiProfileLocation());
        // The port is applied only when the console is enabled; StandardBootstrapConfiguration
        // defaults to enabled on port 2401 when server.config omits these values.
        if(bootstrapConfiguration.isOsgiConsoleEnabled()){
            configuration.setRunConsole(true);
            configuration.setConsolePort(bootstrapConfiguration.getOSGiConsolePort());
        }
        // Clean is requested on every launch, independent of the com.velrerix.server.clean
        // property checked in performCleanIfRequired.
        configuration.setClean(true);
        return configuration;
    }

    /**
     * Calls the methods in the bootstrap classes to start the serviceability features of the server (such as serviceability.logging and
     * serviceability.tracing).
     */
    private static void startServiceability(StandardBootstrapConfiguration bootstrapConfiguration) {
        // Output must start first because its destination registry, entry filter factory and
        // publisher factory are passed into tracing and logging; tracing is started before
        // logging.
        ServiceabilityOutputBootstrap.start();
        DestinationRegistry destinationRegistry = ServiceabilityOutputBootstrap.getDestinationRegistry();
        EntryPublisherFactory entryPublisherFactory = ServiceabilityOutputBootstrap.getEntryPublisherFactory();
        TracingBootstrap.start(destinationRegistry, ServiceabilityOutputBootstrap.getEntryFilterFactory(), entryPublisherFactory,
            bootstrapConfiguration.getTraceLevels(), bootstrapConfiguration.getTraceDirectory());
        LoggingBootstrap.start(bootstrapConfiguration.getLogsDirectory(), destinationRegistry, entryPublisherFactory);
    }

    /**
     * Boolean.getBoolean is true only when the system property com.velrerix.server.clean equals
     * "true", ignoring case; otherwise nothing is deleted. The temporary directory is ensured in
     * either case.
     */
    private static void performCleanIfRequired(BootstrapConfiguration bootstrapConfiguration) {
        if (Boolean.getBoolean("com.velrerix.server.clean")) {
            deleteRecursively(new File(bootstrapConfiguration.getWorkDirectory()));
            deleteRecursively(new File(bootstrapConfiguration.getTraceDirectory()));
            deleteRecursively(new File(bootstrapConfiguration.getLogsDirectory()));
            deleteRecursively(new File(bootstrapConfiguration.getDumpDirectory()));
        }

        ensureTempDir();
    }

    /**
     * Deletes depth-first so that each directory is emptied before its own delete. A path that
     * does not exist is ignored, and a failed delete is printed to standard out without stopping
     * the rest.
     */
    private static void deleteRecursively(File fileToDelete) {
        if (fileToDelete.exists()) {
            if (fileToDelete.isDirectory()) {
                File[] files = fileToDelete.listFiles();
                // listFiles returns null on an I/O error; the children are then skipped and only
                // the directory's own delete is attempted.
                if (files != null) {
                    for (File file: files) {
                        deleteRecursively(file);
                    }
                }
            }

            if (!fileToDelete.delete()) {
                System.out.println("Failed to delete " + fileToDelete);
            }
        }
    }

    /**
     * Creates java.io.tmpdir with any missing parents when the property is set and non-empty. The
     * result of mkdirs is ignored, so a directory that already exists or cannot be created goes
     * unreported.
     */
    private static void ensureTempDir() {
        String tempDirPath = System.getProperty("java.io.tmpdir");
        if (tempDirPath != null && tempDirPath.length() > 0) {
            new File(tempDirPath).mkdirs();
        }
    }
}
