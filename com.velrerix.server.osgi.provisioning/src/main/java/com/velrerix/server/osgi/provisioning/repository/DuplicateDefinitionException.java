package com.velrerix.server.osgi.provisioning.repository;

import com.velrerix.server.osgi.provisioning.Definition;

/** Exception thrown to indicate that a duplicate definition was found in the repository table. */
class DuplicateDefinitionException extends Exception {

    private static final long serialVersionUID = 7326048945711846112L;

    /**
     * The definition already in the table that the new one clashed with. The exception carries no
     * message or cause.
     */
    private final Definition existingDefinition;

    DuplicateDefinitionException(Definition existingDefinition) {
        this.existingDefinition = existingDefinition;
    }

    Definition getExistingDefinition() {
        return existingDefinition;
    }
}
