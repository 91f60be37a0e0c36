package com.velrerix.server.kernel.core.internal.install;

import com.velrerix.server.common.math.OrderedPair;
import com.velrerix.server.osgi.manifest.VersionRange;

import java.util.List;

/**
 * Describes a Subsystem, a subsystem descriptor file as transformed into a Java structure
 * 
 */
public interface SubsystemDescriptor {

    public String getName();

    public String getDescription();
    
    /**
     * Each entry pairs a bundle name with the version range it must satisfy.
     */
    public List<OrderedPair<String, VersionRange>> getBundleDefinitions();
}
