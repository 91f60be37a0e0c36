/*
 * Publishes control objects as OSGi services and keeps a handle for each so they can later be
 * withdrawn together. Each export finds the bundle that owns the control interface, builds service
 * properties from the caller's map plus a type and a control marker, and registers the control in
 * that bundle's context. The handle wraps the ServiceRegistration and is added to a shared list.
 * Exporting, bulk retraction and single retraction all synchronize on one lock, so the list and
 * the registry change together.
 */
package com.velrerix.server.control.core.internal;

import com.velrerix.server.control.core.ControlExporter;
import com.velrerix.server.control.core.ControlHandle;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.serviceability.ffdc.NonNull;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * 
 * This is the default implementation of a ControlExporter that exports controls as
 * services into the global service registry. It tracks controls that have been registered and
 * can retract the control by unregistering the service.
 *
 */
public class ServiceRegistryControlExporter implements ControlExporter {
    
    /**
     * Every handle this exporter has issued, in export order; guarded by registrationLock, and
     * handles are not removed after retraction.
     */
    private List<ControlHandle> controlHandles = new ArrayList<ControlHandle>();
    private final Object registrationLock = new Object();
    private static final Tracer TRACE = TracerFactory.createTracer(ServiceRegistryControlExporter.class);
    
    private final OsgiFramework osgiFramework;

    
    public ServiceRegistryControlExporter(OsgiFramework osgiFramework) {
        this.osgiFramework = osgiFramework;
    }
    
    /**
     * {@inheritDoc}
     */
    public ControlHandle exportControl(@NonNull Object control, @NonNull Class<?> controlInterface) { 
        // Delegates with a null map, which becomes an empty property set before the default type
        // and marker are added.
        return exportControl(control, controlInterface, null);
    }
    
    /**
     * {@inheritDoc}
     */
    public ControlHandle exportControl(@NonNull Object control, @NonNull Class<?> controlInterface, Map<String, String> controlPropertiesMap) {
        synchronized(registrationLock) { //synchronize here to make sure the controlHandles List matches the registered services
            // The service is registered through the context of the bundle that defines the
            // interface, not the caller's bundle.
            Bundle owningBundle = osgiFramework.getClassBundle(controlInterface); 
            BundleContext controlBundleContext = owningBundle.getBundleContext();
            
            // Caller keys get the prefix. For example, key "type" becomes
            // "com.velrerix.server.control.type", which overrides the default type below.
            Properties properties = convertToProperties(controlPropertiesMap, Constants.CONTROL_SERVICE_PROPERTY_KEY_PREFIX);
            
            // A type the caller supplied under this key is kept; otherwise the interface's simple
            // name is used, e.g. an interface named FooControl yields type FooControl.
            if (properties.getProperty("com.velrerix.server.control.type") == null) {
                properties.setProperty("com.velrerix.server.control.type", determineControlType(controlInterface));
            }
            // Set after the caller's properties, so it overwrites any caller value under the same
            // key.
            properties.setProperty(Constants.CONTROL_IDENTIFIER, "true");
            
            // Registered under the interface's fully qualified name, which is the name consumers
            // look the service up by.
            ServiceRegistration controlRegistration = controlBundleContext.registerService(controlInterface.getName(), control, properties);
            
            ControlHandle controlHandle = new ServiceRegistrationControlHandle(controlRegistration);
            
            controlHandles.add(controlHandle);
            return controlHandle;
        }
    }
    
    private String determineControlType(Class<?> controlInterface) {
        return controlInterface.getSimpleName();
    }
   
    private Properties convertToProperties(Map<String, String> properties, String keyPrefix) {
        Properties result = new Properties();
        if (properties != null) {
            for (String key : properties.keySet()) {
                String value = properties.get(key);
                // Properties extends Hashtable, so a null value in the caller's map makes put
                // throw NullPointerException.
                result.put(keyPrefix + key, value);
            }
        }
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    public void retractControls() {
        synchronized(registrationLock) {
            // The handle's own retractControl locks the same monitor again; Java monitors are
            // reentrant, so this does not deadlock. Calling this twice reaches the
            // already-unregistered path in each handle.
            for (ControlHandle controlHandle : controlHandles) {
                controlHandle.retractControl();
            }
        }
    }
    
    /**
     * This is an implementation of a control handle that is backed by a ServiceRegistration
     *
     */
    private class ServiceRegistrationControlHandle implements ControlHandle {

        private ServiceRegistration controlRegistration;
        
        public ServiceRegistrationControlHandle(ServiceRegistration controlRegistration) {
            this.controlRegistration = controlRegistration;
        }

        public void retractControl() {
            synchronized(registrationLock) {
                try {
                    // Throws IllegalStateException once the registration has been unregistered,
                    // which is how a repeated retraction is detected and ignored.
                    controlRegistration.unregister();
                } catch (IllegalStateException e) {
                    if (TRACE.isDebugEnabled()) {
                        TRACE.traceDebug("Control '%s' already unregistered", controlRegistration);
                    }
                    //do nothing; already unregistered.
                }
            }
        }        
    }
}
