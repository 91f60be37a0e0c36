package com.velrerix.server.ide.runtime.internal.core.command;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * One command sent to a running server, answering T.
 */
public interface IServerCommand<T> {

    /**
     * Callers in the deployer catch both exceptions and do not rethrow them.
     */
    T execute() throws IOException, TimeoutException;
}
