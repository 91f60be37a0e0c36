package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.event.DeploymentListener;

import java.util.Collection;

/**
 * Tells every {@link DeploymentListener} service of each module deployed and undeployed.
 */
final class DeploymentListenerNotifier implements DeploymentListener {

    private final Collection<DeploymentListener> listeners;

    /**
     * @param listeners the listener services, kept by reference as they come and go
     */
    DeploymentListenerNotifier(Collection<DeploymentListener> listeners) {
        this.listeners = listeners;
    }

    public void deployed(Module module) {
        // Listeners are told in the collection's order; an exception from one stops the rest being
        // told and reaches the caller.
        for (DeploymentListener listener : this.listeners) {
            listener.deployed(module);
        }
    }

    public void undeployed(Module module) {
        for (DeploymentListener listener : this.listeners) {
            listener.undeployed(module);
        }
    }
}
