/*
 * Keeps a set of subsystem listeners and passes each reported state change to every listener
 * registered at that moment.
 */
package com.velrerix.server.kernel.core.internal;

import com.velrerix.server.kernel.core.Subsystem;
import com.velrerix.server.kernel.core.SubsystemListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class SubsystemListenerManager {
    
    /**
     * Copy-on-write set: registering the same listener twice keeps one entry, and a notification
     * loop iterates a snapshot, so a concurrent registration cannot disturb it.
     */
    private final Set<SubsystemListener> listeners = new CopyOnWriteArraySet<SubsystemListener>();
    
    void subsystemStateChange(Subsystem subsystem, Subsystem.State newState) {
        for (SubsystemListener listener : this.listeners) {
            listener.subSystemStateChange(subsystem, newState);
        }
    }
    
    public void registerSubsystemListener(SubsystemListener listener) {
        this.listeners.add(listener);
    }
    
}
