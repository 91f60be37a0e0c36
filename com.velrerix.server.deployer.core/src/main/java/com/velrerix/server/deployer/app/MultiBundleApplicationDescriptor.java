package com.velrerix.server.deployer.app;

import com.velrerix.server.common.math.Version;

/**
 * Instances of this class describe a physical application that consists of multiple 
 * bundles that should be deployed simultaneously. The properties of this class correspond 
 * to the application manifest headers.
 */
final class MultiBundleApplicationDescriptor {

	private final String symbolicName;
	
	private final Version version;
	
	private final String name;

	private final String description;

	/**
	 * No checks here: the parser supplies a dotted, non-blank symbolic name and a non-null
	 * version, while name and description may be null.
	 */
	public MultiBundleApplicationDescriptor(String symbolicName, Version version, String name, String description){
		this.symbolicName = symbolicName;
		this.version = version;
		this.name = name;
		this.description = description;
	}
	
	/**
	 * @return the symbolic name of the OSGi application
	 */
	public String getSymbolicName() {
		return symbolicName;
	}

	/**
	 * @return the version of the OSGi application
	 */
	public Version getVersion() {
		return version;
	}
	
	/**
	 * @return the display name of the OSGi application
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the description of the OSGi application
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return information about this instance as a string
	 */
	@Override
	public String toString() {
		// This dereferences version, so a null version would throw here; the parser always passes
		// one.
		return String.format("%s - %s, %s", getClass().getSimpleName(), symbolicName, version.toString()); 
	}

}
