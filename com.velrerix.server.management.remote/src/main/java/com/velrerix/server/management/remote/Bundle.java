package com.velrerix.server.management.remote;

import java.io.Serializable;

/**
 * A bundle of a running server as the agent's Admin command reports it: the agent writes a serialised
 * <code>Map&lt;Long, Bundle&gt;</code> of the installed bundles by id, which the IDE reads back.
 */
public class Bundle implements Serializable {

    /**
     * Held fixed so the IDE can read maps written by the agent while the class stays compatible.
     */
    private static final long serialVersionUID = 1L;
}
