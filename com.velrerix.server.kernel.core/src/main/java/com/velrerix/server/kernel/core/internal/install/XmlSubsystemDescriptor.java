package com.velrerix.server.kernel.core.internal.install;

import com.velrerix.server.common.math.OrderedPair;
import com.velrerix.server.osgi.manifest.VersionRange;

import java.util.List;

/**
 * An {@link SubsystemDescriptor} that is mapped from XML.
 * 
 */
final class XmlSubsystemDescriptor  implements SubsystemDescriptor {
	  
    
    private final String name;

    private final String description;
	
	private final List<OrderedPair<String,VersionRange>> bundleDefinitions;


    /**
     * Create an XmlSubsystemDescriptor with the supplied <code>name</code>,
     * <code>description</code> and <code>bundleDefinitions</code>.
     * 
     * @param name descriptor name
     * @param description descriptor description
     * @param bundleDefinitions symbolic names and version ranges of all bundles represented by this descriptor
     * 
     */
    @SuppressWarnings("PMD.UseVarargs")
    public XmlSubsystemDescriptor(String name, String description, List<OrderedPair<String,VersionRange>> bundleDefinitions) {
        this.name = name;
        this.description = description;
		// The caller's list is kept without copying, so changes made to it afterwards show through
		// getBundleDefinitions.
		this.bundleDefinitions = bundleDefinitions;
    }

    /**
     * {@inheritDoc}
     */
    public List<OrderedPair<String, VersionRange>> getBundleDefinitions() {
		// Returns the stored list itself, in the order given to the constructor, so callers share
		// it with this descriptor.
		return bundleDefinitions;
	}

	/**
     * {@inheritDoc}
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return this.name;
    }
}
