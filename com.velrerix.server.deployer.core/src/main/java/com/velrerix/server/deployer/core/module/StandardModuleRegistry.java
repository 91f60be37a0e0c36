/*
 * Maps OSGi bundles to their modules in a concurrent map, so threads can look up and update
 * without extra locking.
 */
package com.velrerix.server.deployer.core.module;

import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;

public class StandardModuleRegistry implements ModuleRegistry {

    /**
     * ConcurrentHashMap rejects null keys and values, so null arguments to these methods throw
     * NullPointerException.
     */
    private Map<Bundle, Module> moduleByBundle = new ConcurrentHashMap<Bundle, Module>();

    public Module getModule(Bundle bundle) {
        return this.moduleByBundle.get(bundle);
    }

    public void associateModule(Bundle bundle, Module module) {
        this.moduleByBundle.put(bundle, module);
    }

    public void dissociateModule(Bundle bundle) {
        this.moduleByBundle.remove(bundle);
    }
}
