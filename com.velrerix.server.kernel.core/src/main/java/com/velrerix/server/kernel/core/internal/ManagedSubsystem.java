/*
 * Extends the public subsystem contract with access to its installed bundles and its owning
 * registry, visible only inside this package.
 */
package com.velrerix.server.kernel.core.internal;

import com.velrerix.server.kernel.core.Subsystem;

import java.util.List;

import org.osgi.framework.Bundle;

interface ManagedSubsystem extends Subsystem {

    List<Bundle> getBundles();

    ManagedSubsystemRegistry getSubsystemRegistry();
}
