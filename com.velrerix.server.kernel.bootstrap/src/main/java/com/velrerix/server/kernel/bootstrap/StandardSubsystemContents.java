/*
 * Groups OSGi bundles by subsystem name. The first bundle seen for a name creates its
 * configuration, and later bundles append to it in call order. Callers add bundles, then read the
 * grouped configurations back.
 */
package com.velrerix.server.kernel.bootstrap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * {@link StandardSubsystemContents} is a standard {@link SubsystemContents} implementation.
 * 
 */
public final class StandardSubsystemContents implements SubsystemContents {

    /**
     * Keyed by subsystem name, so each name maps to exactly one configuration; HashMap gives no
     * defined order on read-back.
     */
    private final Map<String, StandardSubsystemConfiguration> subsystemConfigurations = new HashMap<String, StandardSubsystemConfiguration>();

    /**
     * {@inheritDoc}
     */
    public void addBundle(String subsystemName, Bundle bundle) {
        // Creating the configuration only when absent keeps earlier bundles for the same name.
        if (!subsystemConfigurations.containsKey(subsystemName)) {
            subsystemConfigurations.put(subsystemName, new StandardSubsystemConfiguration(subsystemName));
        }

        subsystemConfigurations.get(subsystemName).addBundle(bundle);
    }

    /**
     * {@inheritDoc}
     */
    public Collection<? extends SubsystemConfiguration> getSubsystemConfigurations() {
        // This is the map's live values view, so names added afterwards show up in it.
        return subsystemConfigurations.values();
    }

    private static final class StandardSubsystemConfiguration implements SubsystemConfiguration {

        private final List<Bundle> bundles = new ArrayList<Bundle>(3);
        
        private final String subsystemName;

        public StandardSubsystemConfiguration(String subsystemName) {
            this.subsystemName = subsystemName;
        }

        public List<Bundle> getBundles() {
            // Hands out the backing list itself rather than a copy.
            return this.bundles;
        }

        public String getSubsystemName() {
            return subsystemName;
        }

        public void addBundle(Bundle bundle) {
            // Duplicates are kept, so adding one bundle twice lists it twice.
            this.bundles.add(bundle);
        }

    }
}
