package com.velrerix.server.control.core.internal;

/**
 * Internal implementation classes may depend on these constants, but users may not.
 */
final class Constants {

    /** The value <code>CONTROL_EXPORT_DOMAIN</code> */
    protected static final String CONTROL_EXPORT_DOMAIN = "com.velrerix.server";
    
    /** The value <code>CONTROL_IDENTIFIER</code> */
    protected static final String CONTROL_IDENTIFIER = "com.velrerix.server.control";
    
    /** The value <code>CONTROL_SERVICE_PROPERTY_KEY_PREFIX</code> */
    protected static final String CONTROL_SERVICE_PROPERTY_KEY_PREFIX = CONTROL_EXPORT_DOMAIN + ".control.";
    
    /** The value <code>CONTROL_SERVICE_FILTER_STRING</code> */
    protected static final String CONTROL_SERVICE_FILTER_STRING = "(" + CONTROL_IDENTIFIER + "=true)";
}
