package com.velrerix.server.kernel.core.internal;

import com.velrerix.server.kernel.core.BundleDescriptor;

import org.osgi.framework.Bundle;

/**
 * {@link BundleDescriptor} of an installed {@link Bundle}, reading its name and state from the bundle.
 */
final class StandardBundleDescriptor implements BundleDescriptor {

    private final Bundle bundle;

    StandardBundleDescriptor(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getSymbolicName() {
        // This is read from the bundle on each call, so it reflects the bundle now, not when the
        // descriptor was made.
        return this.bundle.getSymbolicName();
    }

    public int getState() {
        return this.bundle.getState();
    }

    public Bundle getBundle() {
        return this.bundle;
    }
}
