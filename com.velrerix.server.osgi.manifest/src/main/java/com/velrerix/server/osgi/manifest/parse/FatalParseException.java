package com.velrerix.server.osgi.manifest.parse;

/**
 * Thrown when a manifest header cannot be parsed or is not well formed.
 */
public class FatalParseException extends RuntimeException {

    private static final long serialVersionUID = -2479627347151738434L;

    /**
     * Unchecked, so parsing callers need not declare it.
     */
    public FatalParseException(String message) {
        super(message);
    }
}
