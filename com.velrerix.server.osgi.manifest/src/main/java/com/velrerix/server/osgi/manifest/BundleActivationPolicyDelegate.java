/*
 * Holds the Bundle-ActivationPolicy header of a manifest's main attributes as a parsed policy
 * object. The constructor reads the raw header and hands it to the factory's parser. Callers can
 * then replace the policy through the setter. write puts the policy's text form back into an
 * Attributes map, and equals compares two delegates by their policy values.
 */
package com.velrerix.server.osgi.manifest;

import java.util.jar.Attributes;

class BundleActivationPolicyDelegate implements Delegate {

    private static final String BUNDLE_ACTIVATION_POLICY_HEADER_NAME = "Bundle-ActivationPolicy";
    
    /**
     * Null here means the header is absent, and write treats null as nothing to emit.
     */
    private static final BundleManifest.BundleActivationPolicy DEFAULT_ACTIVATION_POLICY = null;
    
    private BundleManifest.BundleActivationPolicy bundleActivationPolicy = DEFAULT_ACTIVATION_POLICY;
    
	/**
	 * @param bundleActivationPolicy the bundleActivationPolicy to set
	 */
	void setBundleActivationPolicy(BundleManifest.BundleActivationPolicy bundleActivationPolicy) {
		this.bundleActivationPolicy = bundleActivationPolicy;
	}

	/**
	 * @return the bundleActivationPolicy
	 */
	BundleManifest.BundleActivationPolicy getBundleActivationPolicy() {
		return bundleActivationPolicy;
	}

    /**
     * The factory's parser is called only when the header is present, so it never receives null. A
     * missing header leaves the policy null.
     */
    BundleActivationPolicyDelegate(Attributes mainAttr, BundleManifestFactory bmf) {	
        String bundleActivationPolicyField = mainAttr.getValue(BUNDLE_ACTIVATION_POLICY_HEADER_NAME);
        
        if (bundleActivationPolicyField != null) {
        	bundleActivationPolicy = bmf.parseBundleActivationPolicy(bundleActivationPolicyField);
        } else {
        	bundleActivationPolicy = null;
        }    
    }

	public void checkHeaderValidity() {
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BundleActivationPolicyDelegate other = (BundleActivationPolicyDelegate) obj;
		// Null-safe comparison: two delegates are equal when both policies are null or when the
		// policies' own equals says they match.
		if (bundleActivationPolicy == null) {
			if (other.bundleActivationPolicy != null)
				return false;
		} else if (!bundleActivationPolicy.equals(other.bundleActivationPolicy))
			return false;
		return true;
	}

	/**
	 * When the policy is null, the target map is left untouched, so any header already in it stays
	 * as it was.
	 */
	void write(Attributes attributes) {
		if (bundleActivationPolicy != null) {
			// The validity check runs only when there is a policy to write, and it runs before
			// anything is put into the map.
			checkHeaderValidity();
			String val = bundleActivationPolicy.toString();
			// A policy whose toString returns null removes the header instead of writing a null
			// value.
			if (val != null) {
				attributes.putValue(BUNDLE_ACTIVATION_POLICY_HEADER_NAME, val);
			} else {
				attributes.remove(new Attributes.Name(BUNDLE_ACTIVATION_POLICY_HEADER_NAME));
			}
		}
	}
}
