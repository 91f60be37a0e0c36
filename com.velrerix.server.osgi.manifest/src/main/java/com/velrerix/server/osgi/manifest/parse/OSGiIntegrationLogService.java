package com.velrerix.server.osgi.manifest.parse;

/**
 * The logger handed to {@link HeaderParserFactory} by code running in the server.
 */
public final class OSGiIntegrationLogService {
}
