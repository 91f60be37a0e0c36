/*
 * Holds the value of a Bundle-ActivationPolicy header. The policy is always lazy and only the
 * directives vary, so equality and hash depend on the directives alone. toString gives the header
 * text: directives {include=a} render as lazy;include:="a".
 */
package com.velrerix.server.osgi.manifest;

import java.util.Collections;
import java.util.Map;

/**
 * Bundle-ActivationPolicy value: always the lazy policy, with its directives.
 */
final class StandardBundleActivationPolicy implements BundleManifest.BundleActivationPolicy {

    /**
     * Must not be null, because equals and hashCode use it directly.
     */
    private final Map<String, String> directives;

    StandardBundleActivationPolicy(Map<String, String> directives) {
        this.directives = directives;
    }

    public Map<String, String> getDirectives() {
        return directives;
    }

    public Policy getActivationPolicy() {
        return Policy.LAZY;
    }

    @Override
    public String toString() {
        return Clauses.clause(Collections.singletonList("lazy"), null, directives);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandardBundleActivationPolicy && directives.equals(((StandardBundleActivationPolicy) obj).directives);
    }

    @Override
    public int hashCode() {
        return directives.hashCode();
    }
}
