/*
 * Keeps a bundle's headers in the map it is given, not a copy. toDictionary hands the headers out
 * as a new Hashtable.
 */
package com.velrerix.util.osgi.manifest;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

/**
 * A bundle's manifest headers, by name.
 */
public class BundleManifest {

    private final Map<String, String> headers;

    public BundleManifest(Map<String, String> headers) {
        this.headers = headers;
    }

    public Dictionary<String, String> toDictionary() {
        // A new Hashtable on each call. It throws NullPointerException if any header name or value
        // is null, since Hashtable rejects nulls.
        return new Hashtable<String, String>(headers);
    }
}
