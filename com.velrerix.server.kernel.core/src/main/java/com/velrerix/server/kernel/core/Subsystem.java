package com.velrerix.server.kernel.core;

import java.util.List;

/**
 * A named group of bundles that the kernel installs, starts, stops and uninstalls together.
 */
public interface Subsystem {

    /**
     * The lifecycle states of a {@link Subsystem}.
     */
    enum State {
        /**
         * In AbstractSubsystem, stop returns a subsystem to INSTALLED, so there is no separate
         * stopped state.
         */
        INSTALLING, INSTALLED, STARTING, ACTIVE, STOPPING, UNINSTALLED
    }

    String getName();

    State getState();

    void start();

    void stop();

    void uninstall();

    /**
     * @return the descriptors of this subsystem's bundles, or <code>null</code> before its bundles are known.
     */
    List<BundleDescriptor> getBundleDescriptors();
}
