package com.velrerix.server.osgi.manifest.parse;

/**
 * Creates header parsers.
 */
public final class HeaderParserFactory {

    private HeaderParserFactory() {
    }

    /**
     * Returns a new parser; it reports bad headers by throwing {@link FatalParseException}, which the logger's owner
     * may log.
     */
    public static HeaderParser newHeaderParser(OSGiIntegrationLogService logger) {
        // Each call gives a fresh parser, so callers share no parse state.
        return new HeaderParser();
    }
}
