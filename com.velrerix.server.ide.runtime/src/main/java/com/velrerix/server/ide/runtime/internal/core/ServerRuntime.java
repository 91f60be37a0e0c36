package com.velrerix.server.ide.runtime.internal.core;

import com.velrerix.server.ide.runtime.core.IServerVersionHandler;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.server.core.model.RuntimeDelegate;

/**
 * A server runtime: an installation on disk, checked by its version's handler.
 */
public abstract class ServerRuntime extends RuntimeDelegate {

    public abstract IServerVersionHandler getVersionHandler();

    /**
     * Checked when the user points the runtime at an installation.
     */
    @Override
    public IStatus validate() {
        // The installation location is checked by the handler, and its status is returned
        // unchanged.
        return getVersionHandler().verifyInstallation(getRuntime().getLocation());
    }
}
