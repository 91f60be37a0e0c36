/*
 * Deploys whatever sits in the pickup directory and then keeps the deployed set in step with that
 * directory. The constructor creates the directory and registers this object with the watcher, but
 * the watcher is only started at the end of the "pickup-recovery" thread. That thread waits for
 * the profile, deploys the existing entries in sorted order, and reports completion to the
 * RecoveryMonitor before starting the watcher, so change events are handled only after the first
 * pass. Every deploy and undeploy goes through the ApplicationDeployer, and a failure is traced as
 * a warning rather than thrown.
 */
package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.concurrent.core.ThreadManager;
import com.velrerix.server.deployer.core.ApplicationDeployer;
import com.velrerix.server.deployer.core.DeployerConfiguration;
import com.velrerix.server.deployer.core.DeployerLogEvent;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.io.core.fs.FileSystemEvent;
import com.velrerix.server.io.core.fs.FileSystemListener;
import com.velrerix.server.io.core.fs.FileSystemWatcher;
import com.velrerix.server.profile.core.Profile;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.io.File;
import java.util.Arrays;

/**
 * Deploys what is in the pickup directory, on a thread of its own once the profile's subsystems have started, then
 * watches the directory: it deploys what is created, redeploys what is modified and undeploys what is deleted. Names
 * starting with '.' are left alone.
 */
final class PickupDeployer implements FileSystemListener {

    private static final LogService LOGGER = LogServiceFactory.getLogService();

    private static final Tracer TRACER = TracerFactory.createTracer(PickupDeployer.class);

    /**
     * A regular expression that must match the whole name, so it skips any name starting with '.',
     * such as ".hidden", and nothing else. The same pattern is given to the watcher.
     */
    private static final String EXCLUDE_PATTERN = "\\..*";

    /**
     * The same flag StandardDeployer passes as its monitor argument, set to true here.
     */
    private static final ApplicationDeployer.DeploymentOptions OPTIONS = new ApplicationDeployer.DeploymentOptions(true);

    private final ApplicationDeployer applicationDeployer;

    private final RecoveryMonitor recoveryMonitor;

    private final ThreadManager threadManager;

    private final File pickupDirectory;

    private final FileSystemWatcher watcher;

    private final Profile profile;

    private final DeployerConfiguration deployerConfiguration;

    PickupDeployer(ApplicationDeployer applicationDeployer, RecoveryMonitor recoveryMonitor, BootstrapConfiguration bootstrapConfiguration,
        ThreadManager threadManager, Profile profile, DeployerConfiguration deployerConfiguration) {
        this.applicationDeployer = applicationDeployer;
        this.profile = profile;
        this.deployerConfiguration = deployerConfiguration;
        this.recoveryMonitor = recoveryMonitor;
        this.threadManager = threadManager;
        this.pickupDirectory = new File(bootstrapConfiguration.getPickUpDirectory());
        // The result of mkdirs is ignored; if the directory is missing, the listing later returns
        // null and nothing is deployed.
        this.pickupDirectory.mkdirs();
        this.watcher = new FileSystemWatcher(this.pickupDirectory, threadManager, EXCLUDE_PATTERN);
        this.watcher.addListener(this);
    }

    void start() {
        this.threadManager.newThread(new Runnable() {

            public void run() {
                // The profile's subsystems, such as the web personalities, deploy some of what is there.
                profile.waitUntilStarted(deployerConfiguration.getDeploymentTimeoutSeconds());
                // listFiles returns null when the directory is missing or cannot be read. Nothing
                // is deployed then, but recovery is still reported as complete.
                File[] files = pickupDirectory.listFiles();
                if (files != null) {
                    // Files are sorted by path, so "a.jar" is deployed before "b.par".
                    Arrays.sort(files);
                    for (File file : files) {
                        if (!file.getName().matches(EXCLUDE_PATTERN)) {
                            deploy(file);
                        }
                    }
                }
                LOGGER.log(DeployerLogEvent.RECOVERY_COMPLETE, pickupDirectory);
                // Runs once every entry has been tried, whether or not each one deployed.
                recoveryMonitor.recoveryComplete();
                // Started last, so change events from the watcher arrive only after the initial
                // pass.
                watcher.start();
            }
        }, "pickup-recovery").start();
    }

    void stop() {
        this.watcher.stop();
    }

    public void onChange(String filename, FileSystemEvent eventType) {
        File file = new File(filename);
        if (eventType == FileSystemEvent.CREATED) {
            deploy(file);
        } else if (eventType == FileSystemEvent.MODIFIED) {
            // A modified file is undeployed by its location and then deployed again from the same
            // location.
            undeploy(file);
            deploy(file);
        } else if (eventType == FileSystemEvent.DELETED) {
            undeploy(file);
        }
    }

    private void deploy(File file) {
        try {
            this.applicationDeployer.deploy(file.toURI(), OPTIONS);
        } catch (DeploymentException e) {
            // The failure is traced and swallowed, so one bad file does not stop the recovery loop
            // or later events.
            TRACER.traceWarning("Deployment of '%s' from the pickup directory failed: %s", file, e);
        }
    }

    private void undeploy(File file) {
        try {
            this.applicationDeployer.undeploy(file.toURI());
        } catch (DeploymentException e) {
            TRACER.traceWarning("Undeployment of '%s' from the pickup directory failed: %s", file, e);
        }
    }
}
