/*
 * Keeps the Bundle-Classpath header in two forms: the raw comma-separated string held by the base
 * class, and a list of trimmed entries. The constructor splits the string into the list, and the
 * setter joins a list back into the string, so both forms stay in step after either path.
 * checkHeaderValidity rejects a header that is present but empty or that has blank entries.
 */
package com.velrerix.server.osgi.manifest;

import com.velrerix.server.osgi.manifest.parse.FatalParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;

class BundleClassPathDelegate extends BaseStringHeaderDelegate {

    private static final String BUNDLE_CLASSPATH_HEADER_NAME = "Bundle-Classpath";
    
    private static final String DEFAULT_BUNDLE_CLASSPATH = ".";

    private static final String BUNDLE_CLASSPATH_SEPARATOR = ",";
    
    /**
     * Capacity hint for the joined string; for example, three entries reserve 60 characters.
     */
    private static final int APPROXIMATE_AVERAGE_JAR_PATH_LENGTH = 20;
    
    /**
     * Capacity is 1 because the usual case without the header is the single default entry.
     */
    private List<String> bundleClassPath = new ArrayList<String>(1);
    
	public List<String> getBundleClassPath() {
        return bundleClassPath;
    }
    
	/**
	 * The caller's list is stored by reference, and the string is built only now, so later changes
	 * to that list are not reflected in the string. A null list throws NullPointerException at
	 * size().
	 */
	public void setBundleClassPath(List<String> bundleClassPath) {
    	this.bundleClassPath = bundleClassPath;
		StringBuffer cp = new StringBuffer(APPROXIMATE_AVERAGE_JAR_PATH_LENGTH * bundleClassPath.size());
		// The separator goes before every entry except the first: ["a.jar","lib/b.jar"] gives
		// "a.jar,lib/b.jar".
		boolean first = true;
		for (String p : this.bundleClassPath) {
			if (!first) {
				cp.append(BUNDLE_CLASSPATH_SEPARATOR);
			}
			cp.append(p);
			first = false;
		}
		this.setField(cp.toString());
    }
    
    public BundleClassPathDelegate(Attributes mainAttr) {
        // Calls super to initialize field if specified.
        super(mainAttr, BUNDLE_CLASSPATH_HEADER_NAME);
        
        // Add all of the Bundle-Classpath directives listed.
        String cp = getField();
        
        if (cp != null) { 
            // "a.jar, b.jar" yields ["a.jar","b.jar"] after trimming. "a.jar,,b.jar" yields an
            // empty middle entry, which checkHeaderValidity reports. split drops trailing empty
            // strings, so "a.jar," yields one entry.
            for (String entry : cp.split(BUNDLE_CLASSPATH_SEPARATOR)) {
                bundleClassPath.add(entry.trim());
            }
        } else {
            // Without the header, the list holds "." while the inherited string stays null.
            bundleClassPath.add(DEFAULT_BUNDLE_CLASSPATH);
        }
    }

    @Override    
    public void checkHeaderValidity() {
    	// Nothing is checked when the header is absent, so the default "." entry always passes.
    	if (getField() != null) {
        	if (getField().length() == 0) {
        		throw new FatalParseException("The value of the ClassPath header is empty");
        	}
        	for (String s : bundleClassPath) {
        		if (s == null || s.length() == 0) {
        			throw new FatalParseException("The list of ClassPath headers contains a missing value, a comma was probably inserted twice");
        		}
        	}
        }
    }
    
}
