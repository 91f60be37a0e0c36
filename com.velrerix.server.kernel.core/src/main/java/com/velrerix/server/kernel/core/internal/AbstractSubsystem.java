/*
 * Gives kernel subsystems a common lifecycle: each one registers itself under its name while being
 * constructed and holds the bundle list its subclass sets. Every state change is stored first and
 * then passed to the registry's listener manager. start, stop and uninstall wrap the doStart,
 * doStop and doUninstall hooks, which walk the bundles and turn any BundleException into a
 * FatalKernelException naming the bundle and subsystem.
 */
package com.velrerix.server.kernel.core.internal;

import com.velrerix.server.kernel.core.BundleDescriptor;
import com.velrerix.server.kernel.core.FatalKernelException;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Base of the kernel's subsystems. It registers itself with its registry when created, keeps its state and tells the
 * registry's {@link SubsystemListenerManager} of every change, and starts, stops and uninstalls its bundles.
 */
abstract class AbstractSubsystem implements ManagedSubsystem {

    private final ManagedSubsystemRegistry subsystemRegistry;

    private final String name;

    /**
     * Volatile so threads reading getState see the latest value; it stays INSTALLING until a
     * subclass calls setInstalled.
     */
    private volatile State state = State.INSTALLING;

    /**
     * Null until the subclass calls setBundles; the do hooks iterate it, so it must be set before
     * start, stop or uninstall.
     */
    private volatile List<Bundle> bundles;

    protected AbstractSubsystem(ManagedSubsystemRegistry subsystemRegistry, String name) {
        this.subsystemRegistry = subsystemRegistry;
        this.name = name;
        // The name is assigned first because the registry keys subsystems by getName; from here on
        // the subsystem can be found in the registry.
        subsystemRegistry.registerSubsystem(this);
    }

    public String getName() {
        return this.name;
    }

    public State getState() {
        return this.state;
    }

    public ManagedSubsystemRegistry getSubsystemRegistry() {
        return this.subsystemRegistry;
    }

    public List<Bundle> getBundles() {
        return this.bundles;
    }

    protected void setBundles(List<Bundle> bundles) {
        this.bundles = bundles;
    }

    protected void setInstalled() {
        setState(State.INSTALLED);
    }

    public List<BundleDescriptor> getBundleDescriptors() {
        // Reads the volatile field once, so a concurrent setBundles cannot swap the list during
        // the loop; a new descriptor list is built on each call.
        List<Bundle> current = this.bundles;
        if (current == null) {
            return null;
        }
        List<BundleDescriptor> descriptors = new ArrayList<BundleDescriptor>(current.size());
        for (Bundle bundle : current) {
            descriptors.add(new StandardBundleDescriptor(bundle));
        }
        return descriptors;
    }

    public void start() {
        // If doStart throws, the state stays STARTING and ACTIVE is never announced.
        setState(State.STARTING);
        doStart();
        setState(State.ACTIVE);
    }

    public void stop() {
        setState(State.STOPPING);
        doStop();
        setState(State.INSTALLED);
    }

    public void uninstall() {
        doUninstall();
        // Unregistered only after every bundle uninstalls; a failure in doUninstall leaves the
        // subsystem registered with its state unchanged.
        this.subsystemRegistry.unregisterSubsystem(this);
        setState(State.UNINSTALLED);
    }

    protected void doStart() {
        // Bundles start in list order; the first failure ends the loop and leaves later bundles
        // unstarted.
        for (Bundle bundle : this.bundles) {
            try {
                bundle.start();
            } catch (BundleException e) {
                throw new FatalKernelException("Unable to start bundle '" + bundle.getSymbolicName() + "' of subsystem '"
                    + this.name + "'.", e);
            }
        }
    }

    /**
     * Stops the active bundles in reverse order. A bundle that is already stopping, such as the kernel bundle while
     * its own context closes, is left to the framework.
     */
    protected void doStop() {
        // Walks the list backwards, so the last bundle started is the first one stopped.
        for (int i = this.bundles.size() - 1; i >= 0; i--) {
            Bundle bundle = this.bundles.get(i);
            if (bundle.getState() == Bundle.ACTIVE) {
                try {
                    bundle.stop();
                } catch (BundleException e) {
                    throw new FatalKernelException("Unable to stop bundle '" + bundle.getSymbolicName() + "' of subsystem '"
                        + this.name + "'.", e);
                }
            }
        }
    }

    protected void doUninstall() {
        for (Bundle bundle : this.bundles) {
            try {
                bundle.uninstall();
            } catch (BundleException e) {
                throw new FatalKernelException("Unable to uninstall bundle '" + bundle.getSymbolicName() + "' of subsystem '"
                    + this.name + "'.", e);
            }
        }
    }

    /**
     * The field is written before listeners are told, so a listener calling getState sees the new
     * state.
     */
    private void setState(State newState) {
        this.state = newState;
        this.subsystemRegistry.getSubsystemListenerManager().subsystemStateChange(this, newState);
    }
}
