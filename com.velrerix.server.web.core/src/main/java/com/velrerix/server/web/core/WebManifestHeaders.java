package com.velrerix.server.web.core;

/**
 * Defaults of the web module manifest headers.
 */
public final class WebManifestHeaders {

    /** The URL patterns of a web module's dispatcher servlet when <code>Web-DispatcherServletUrlPatterns</code> is absent. */
    public static final String[] DEFAULT_DISPATCHER_SERVLET_URL_PATTERNS = { "*.htm" };

    /**
     * Only holds constants, so it is never instantiated.
     */
    private WebManifestHeaders() {
    }
}
