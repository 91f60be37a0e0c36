/*
 * Holds the constants and state that import entries share: the directive and attribute names, the
 * values they may take, the separators used to build an entry's text, and a per-instance attribute
 * map. It also supplies the version range used when none was given.
 */
package com.velrerix.server.osgi.manifest;

import java.util.HashMap;
import java.util.Map;

// shared fields and constants for import entries
public abstract class AbstractImport {

	protected static final String RESOLUTION_OPTIONAL = "optional";
	protected static final String RESOLUTION_MANDATORY = "mandatory";
	protected static final String RESOLUTION_DIRECTIVE_NAME = "resolution";
	protected static final String SHARING_DIRECTIVE_NAME = "sharing";
	protected static final String SHARING_SHARE = "share";
	protected static final String SHARING_CLONE = "clone";
	protected static final String SHARING_AUTOMATIC = "automatic";
    protected static final String ATTRIBUTE_VERSION = "version";
    protected static final String ATTRIBUTE_ALTERNATE_VERSION = "specification-version";
    /**
     * Each instance owns its own mutable attribute map, and subclasses read and fill it directly.
     * Because the map is final, it can be cleared or changed but never replaced.
     */
    protected final Map<String, String> attributes = new HashMap<String, String>();
    protected static final String ATTRIBUTE_SEPARATOR = ";";
    protected static final String EQUALS = "=";
    /**
     * A directive is written as name:=value, unlike an attribute's name=value, so each form needs
     * its own separator.
     */
    protected static final String DIRECTIVE = ":=";
    protected static final String IMPORT_SCOPE_DIRECTIVE_NAME = "import-scope";
    protected static final String IMPORT_SCOPE_APPLICATION = "application";
    protected static final String IMPORT_SCOPE_BUNDLE = "bundle";
    
    private static final String DEFAULT_VERSION_RANGE = "0";

	/**
	 * A null range becomes "0", and any other value, including an empty string, is returned as is.
	 * For example, null gives "0", and "[1.0,2.0)" comes back unchanged.
	 */
	protected static String getDefaultedVersionRange(String vrange) {
		return vrange != null ? vrange : DEFAULT_VERSION_RANGE;
	}	
}
