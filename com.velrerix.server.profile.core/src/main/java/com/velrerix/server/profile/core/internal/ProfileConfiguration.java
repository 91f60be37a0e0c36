/*
 * Installs the subsystems listed in the profile configuration and later blocks until their bundles
 * have finished starting. The constructor reads the profile name and both subsystem lists, then
 * installs and starts each entry and registers one info service per installed subsystem.
 * waitUntilStarted walks the registry's subsystems and waits on each active bundle's start future.
 * The volatile started flag lets later calls return at once, while a failed wait leaves it false
 * so the next call scans again.
 */
package com.velrerix.server.profile.core.internal;

import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ConfigPoint;
import com.velrerix.server.config.core.ConfigTree;
import com.velrerix.server.config.core.ConfigTreeFactory;
import com.velrerix.server.config.core.ListConfigNode;
import com.velrerix.server.config.core.ScalarConfigNode;
import com.velrerix.server.kernel.core.BundleDescriptor;
import com.velrerix.server.kernel.core.BundleStarter;
import com.velrerix.server.kernel.core.KernelException;
import com.velrerix.server.kernel.core.Subsystem;
import com.velrerix.server.kernel.core.SubsystemRegistry;
import com.velrerix.server.management.proxy.profile.ProfileSubsystemInfo;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.profile.core.FatalProfileException;
import com.velrerix.server.profile.core.Profile;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.util.OsgiBundleUtils;

class ProfileConfiguration implements Profile {
    
    /**
     * Subsystems with this name are skipped by waitUntilStarted, so their bundles never hold up or
     * fail the start wait.
     */
    private static final String DEPLOYER_SUBSYSTEM_NAME = "com.velrerix.server.deployer";

    private static final LogService LOGGER = LogServiceFactory.getLogService();
    
    private final Tracer TRACE = TracerFactory.createTracer(ProfileConfiguration.class);
    
    private static final String PROFILE_CONFIG_NAME = "profile";
    
    private static final String PROFILE_NAME_KEY = "name";
    
    private static final String SUBSYSTEM_LIST_KEY = "subsystems";
    
    private static final String OPTIONAL_SUBSYSTEM_LIST_KEY = "optionalSubsystems";
    
    /**
     * Single-element paths passed to getNode to reach the two lists directly under the profile
     * root node.
     */
    private static final List<String> SUBSYSTEM_LIST_PATH;
    
    private static final List<String> OPTIONAL_SUBSYSTEM_LIST_PATH;
    
    static {
        SUBSYSTEM_LIST_PATH = new ArrayList<String>(1);
        SUBSYSTEM_LIST_PATH.add(SUBSYSTEM_LIST_KEY);
        
        OPTIONAL_SUBSYSTEM_LIST_PATH = new ArrayList<String>(1);
        OPTIONAL_SUBSYSTEM_LIST_PATH.add(OPTIONAL_SUBSYSTEM_LIST_KEY);
    }

    private final SubsystemRegistry subsystemRegistry;
    
    private final OsgiFramework osgi;
    
    /**
     * Volatile so the unlocked check at the top of waitUntilStarted sees a true value written by
     * another thread inside the monitor block.
     */
    private volatile boolean started = false;

    private final ConfigTree configTree;

    /**
     * Guards the bundle scan so only one thread at a time waits on start futures and sets started.
     */
    private final Object monitor = new Object();
    
    private final String profileName;
    
    private final BundleStarter starter;


    
    /**
     * All mandatory subsystems are installed before any optional one, and each is started as it is
     * added. A missing mandatory entry therefore throws FatalProfileException out of the
     * constructor before any optional subsystem is touched and before PROFILE_INSTALLED is logged.
     */
    public ProfileConfiguration(ConfigTreeFactory configTreeFactory, BundleContext context, SubsystemRegistry subsystemRegistry, OsgiFramework osgi, BundleStarter starter) {
        this.osgi = osgi;
        this.subsystemRegistry = subsystemRegistry;
        this.configTree = configTreeFactory.createConfigTree(PROFILE_CONFIG_NAME, context);
        this.profileName = configTree.getStringValue("profile:name");
        this.starter = starter;
        
        LOGGER.log(ProfileLogEvent.PROFILE_IDENTITY, new Object[] {this.profileName});
        
        ConfigPoint configPoint = configTree.getConfigPoint(PROFILE_CONFIG_NAME);
        
        ConfigNode rootNode = configPoint.getRootNode();
        
        // The node under subsystems must be a list whose entries are scalar nodes; any other shape
        // fails these casts with ClassCastException.
        ListConfigNode<ConfigNode> subsystems = (ListConfigNode<ConfigNode>)rootNode.getNode(SUBSYSTEM_LIST_PATH);
        
        List<ConfigNode> subsystemList = subsystems.getNodes();
        for(ConfigNode subsystemNode : subsystemList) {
            addSubsystem(((ScalarConfigNode)subsystemNode).getValue(), context, true);
        }
        
        ListConfigNode<ConfigNode> optionalSubsystems = (ListConfigNode<ConfigNode>)rootNode.getNode(OPTIONAL_SUBSYSTEM_LIST_PATH);
        
        List<ConfigNode> optionalSubsystemsList = optionalSubsystems.getNodes();
        for(ConfigNode subsystemNode : optionalSubsystemsList) {
            addSubsystem(((ScalarConfigNode)subsystemNode).getValue(), context, false);
        }
        
        LOGGER.log(ProfileLogEvent.PROFILE_INSTALLED, new Object[] {this.profileName});

    }



    /**
     * For a mandatory name, either a KernelException from the registry or a null result throws
     * FatalProfileException. For an optional name the exception is swallowed, and the null
     * subsystem only produces a trace warning.
     */
    private void addSubsystem(String subsystemName, BundleContext context, boolean isMandatory) {
        Subsystem subsystem = null;
        
        try {
            subsystem = subsystemRegistry.installSubsystem(subsystemName);
        } catch (KernelException ex) {
            if (isMandatory) {
                throw new FatalProfileException("Required subsystem was not found", ex);
            }
        }
        if (isMandatory && subsystem == null) {
            throw new FatalProfileException("Required subsystem '" + subsystemName + "' was not found");
        }
        // The subsystem is started before its info service is registered. The registered object
        // keeps the live subsystem, so later state queries report its current state rather than a
        // snapshot.
        if (subsystem != null) {
            subsystem.start();
            context.registerService(ProfileSubsystemInfo.class.getName(), 
                    new StandardProfileSubsystemInfo(subsystem, this.profileName), null);
        } else {
            TRACE.traceWarning("Optional subsystem '%s' has not been installed", subsystemName);
        }

    }



    /**
     * Returns false as soon as any single bundle's wait times out, is interrupted or fails,
     * without waiting on the rest. The timeout applies to each bundle separately, so three active
     * bundles allowed 10 seconds each can take up to 30 seconds in total.
     */
    public boolean waitUntilStarted(int timeoutInSeconds) {
        if (started) {
            return true;
        }
        
        synchronized (monitor) {
            for (Subsystem subsystem : this.subsystemRegistry.getSubsystems()) {
                // the deployer subsystem is not waited for
                if (DEPLOYER_SUBSYSTEM_NAME.equals(subsystem.getName())) {
                    continue;
                }
                
                for (BundleDescriptor bundleDescriptor : subsystem.getBundleDescriptors()) {
                    final String bundleSymbolicName = bundleDescriptor.getSymbolicName();
                    
                    // Only the first installed bundle whose symbolic name matches is considered,
                    // since both breaks leave this loop. A descriptor with no matching bundle is
                    // passed over without a log entry.
                    for (Bundle bundle : osgi.getBundleContext().getBundles()) {
                        if (bundleSymbolicName.equals(bundle.getSymbolicName())) {
                            // An inactive bundle is only logged; it is not waited on and does not
                            // count as a failure, so it does not stop started from becoming true.
                            if (!OsgiBundleUtils.isBundleActive(bundle)) {
                                LOGGER.log(ProfileLogEvent.INACTIVE_BUNDLE, new Object[] { configTree.getStringValue("profile:name"), bundleSymbolicName });
                                break;
                            }
                            Future<?> future = starter.awaitStart(bundle);
                            try {
                                future.get(timeoutInSeconds, TimeUnit.SECONDS);
                            } catch (TimeoutException e) {
                                LOGGER.log(ProfileLogEvent.PROFILE_TIMEOUT, new Object[] { configTree.getStringValue("profile:name"), bundleSymbolicName });
                                return false;
                            } catch (InterruptedException e) {
                                LOGGER.log(ProfileLogEvent.PROFILE_TIMEOUT, new Object[] { configTree.getStringValue("profile:name"), bundleSymbolicName });
                                return false;
                            } catch (ExecutionException e) {
                                LOGGER.log(ProfileLogEvent.PROFILE_FAILED, e.getCause(), new Object[] { configTree.getStringValue("profile:name"), bundleSymbolicName });
                                return false;
                            }
                            break;
                        }
                    }
                }
            }

            // Reached only when every waited-on bundle's future completed within its timeout, so a
            // false return leaves this flag unset and a later call rescans.
            started = true;

            LOGGER.log(ProfileLogEvent.PROFILE_STARTED, new Object[] { configTree.getStringValue("profile:name") });
        }

        return true;

    }
    
}
