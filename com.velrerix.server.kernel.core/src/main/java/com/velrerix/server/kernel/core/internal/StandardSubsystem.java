/*
 * Installs a subsystem by installing each bundle named in its definition list through the
 * registry's OSGi bundle installer, one at a time in list order. The resulting bundles are
 * gathered and only handed to the base class, with the subsystem then marked installed, after
 * every definition has succeeded. A failure on any bundle stops the loop at once with a
 * FatalKernelException, so neither setBundles nor setInstalled runs for that attempt.
 */
package com.velrerix.server.kernel.core.internal;

import com.velrerix.server.common.math.OrderedPair;
import com.velrerix.server.kernel.core.FatalKernelException;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;
import com.velrerix.server.osgi.manifest.VersionRange;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Default subsystem implementation that is created by the standard subsystem installer.
 * 
 */
final class StandardSubsystem extends AbstractSubsystem {

    private static final Tracer TRACER = TracerFactory.createTracer(StandardSubsystem.class);

    /**
     * Each pair holds a bundle symbolic name first and its acceptable version range second; list
     * order is install order. The reference is stored as passed in, so later changes to the
     * caller's list are seen here.
     */
    private final List<OrderedPair<String, VersionRange>> bundleDefinitions;

    StandardSubsystem(ManagedSubsystemRegistry subsystemRegistry, String name,
            List<OrderedPair<String, VersionRange>> bundleDefinitions) {
        super(subsystemRegistry, name);

        this.bundleDefinitions = bundleDefinitions;
    }

    /**
     * {@inheritDoc}
     */
    void install() {
        // Sized to the definition count because a successful pass adds exactly one bundle per
        // definition.
        List<Bundle> bundles = new ArrayList<Bundle>(bundleDefinitions.size());
        for (OrderedPair<String, VersionRange> bundleDefinition : bundleDefinitions) {
            String symbolicName = bundleDefinition.getFirst();
            VersionRange versionRange = bundleDefinition.getSecond();

            try {
                TRACER.traceInfo("Subsystem '%s' installing bundle '%s:%s'", getName(), symbolicName, versionRange.toString());
                // The installer is fetched through the registry on each iteration; each returned
                // bundle is appended, so the list matches definition order.
                Bundle bundle = getSubsystemRegistry().getOsgiFramework().getBundleInstaller().installBundle(symbolicName, versionRange);
                bundles.add(bundle);
            } catch (BundleException ex) {
                // Both checked failure types are wrapped identically, giving callers one fatal
                // exception that names the symbolic name and range that could not be installed.
                throw new FatalKernelException("Unable to install bundle with symbolic name '" + symbolicName
                        + "' and version range '" + versionRange + "'.", ex);
            } catch (UnableToSatisfyDependenciesException utsde) {
                throw new FatalKernelException("Unable to install bundle with symbolic name '" + symbolicName
                        + "' and version range '" + versionRange + "'.", utsde);
            }
        }

        // Reached only when all definitions installed; bundles are recorded before the subsystem
        // is flagged installed.
        setBundles(bundles);
        setInstalled();
    }
}
