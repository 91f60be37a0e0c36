package com.velrerix.server.kernel.bootstrap;

import java.util.Collection;
import java.util.List;

import org.osgi.framework.Bundle;

/**
 * {@link SubsystemContents} defines a structure for capturing the bundles
 * that comprise one or more subsystems.
 * 
 */
public interface SubsystemContents {

	/**
	 * Get all subsystems.
	 * @return a collection of subsystem contents
	 */
	Collection<? extends SubsystemConfiguration> getSubsystemConfigurations();

	/**
	 * Add a bundle to a named subsystem. If the named subsystem does not exist,
	 * this method will create it.
	 * @param subsystemName the user-friendly labeled subsystem configuration
	 * identifier
	 * @param bundle the bundle to add to the subsystem
	 */
	void addBundle(String subsystemName, Bundle bundle);

    /**
     * {@link SubsystemConfiguration} defines a single named subsystem
     * as a collection of one or more bundles.
     * 
     */
    public interface SubsystemConfiguration {

        /**
         * Same name passed to SubsystemContents.addBundle; that name groups the bundles.
         */
        String getSubsystemName();

        /**
         * Bundles in the order they were added; the standard implementation keeps duplicates.
         */
        List<Bundle> getBundles();

        /**
         * Appends without checking whether the bundle is already present.
         */
        void addBundle(Bundle bundle);

    }

}
