package com.velrerix.server.kernel.core;

import org.osgi.framework.Bundle;

/**
 * Abstraction around a Bundle to provide a simple, uniform interface that hides
 * the differences in implementation between delegated and standard modular
 * units.
 * 
 */
public interface BundleDescriptor {

    /**
     * The symbolic name of the bundle
     * 
     * @return the symbolic name of bundle.
     */
    String getSymbolicName();

    /**
     * The state of the bundle. The valid values are specified by
     * {@link org.osgi.framework.Bundle}
     * 
     * @return the state of the bundle as an int.
     */
    int getState();

    /**
     * The managed Bundle object.
     * 
     * @return the managed Bundle object.
     */
    Bundle getBundle();

}
