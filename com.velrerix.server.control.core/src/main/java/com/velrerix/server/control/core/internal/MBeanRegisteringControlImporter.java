/*
 * Mirrors each OSGi service that matches the control filter as one or more JMX model MBeans on the
 * default MBean server, and removes those MBeans when the service goes away. The constructor
 * subscribes a listener and then imports the services already present. Registration events and
 * that initial query both pass through controlExported. Unregistering events and shutdown both
 * pass through controlRetracted. The two methods share one map from service reference to the names
 * registered for it, which decides whether a reference is new and which names to remove.
 */
package com.velrerix.server.control.core.internal;

import com.velrerix.server.control.core.diagnostics.ControlLogEvent;
import com.velrerix.server.control.core.diagnostics.FatalControlException;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.management.modelmbean.ModelMBean;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.RequiredModelMBean;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class MBeanRegisteringControlImporter {

    private final static LogService LOG = LogServiceFactory.getLogService();
    private final static Tracer TRACE = TracerFactory.createTracer(MBeanRegisteringControlImporter.class);

    private final BundleContext bundleContext;

    private final ModelMBeanInfoAssembler modelMBeanInfoAssembler;

    private final MBeanServer mBeanServer;

    private final ServiceListener controlServiceListener;

    // The names of the MBeans registered for each control service
    private final Map<ServiceReference, List<ObjectName>> registeredMBeans = new ConcurrentHashMap<ServiceReference, List<ObjectName>>();

    /**
     * Throws FatalControlException if the filter string is rejected; in that case no instance
     * exists, so there is nothing to shut down.
     */
    public MBeanRegisteringControlImporter(BundleContext bundleContext, ModelMBeanInfoAssembler modelMBeanInfoAssembler,
        MBeanServerLocator mBeanServerLocator) {
        this.bundleContext = bundleContext;
        this.modelMBeanInfoAssembler = modelMBeanInfoAssembler;
        this.mBeanServer = mBeanServerLocator.locateDefaultMBeanServer();

        try {
            this.controlServiceListener = new ControlServiceListener();
            // The listener is added before the query, so no control registered in between is lost;
            // controlExported drops the duplicate report.
            this.bundleContext.addServiceListener(controlServiceListener, Constants.CONTROL_SERVICE_FILTER_STRING);
            // A null class name matches services of any class; the framework returns null rather
            // than an empty array when nothing matches.
            ServiceReference[] serviceReferences = this.bundleContext.getServiceReferences(null, Constants.CONTROL_SERVICE_FILTER_STRING);
            if (serviceReferences != null) {
                for (ServiceReference serviceReference : serviceReferences) {
                    controlExported(serviceReference);
                }
            }
        } catch (InvalidSyntaxException ise) {
            throw new FatalControlException("Unable to filter service registrations", ise);
        }
    }

    /**
     * Removes the listener before retracting, so no late event can add entries while they are
     * being cleared. The map's iterator tolerates controlRetracted removing keys during the loop.
     */
    public void shutdown() {
        if (controlServiceListener != null) {
            this.bundleContext.removeServiceListener(controlServiceListener);
        }
        for (ServiceReference serviceReference : registeredMBeans.keySet()) {
            controlRetracted(serviceReference);
        }
    }

    private void controlExported(ServiceReference serviceReference) {
        // A control registered between adding the listener and the query is reported by both.
        if (registeredMBeans.containsKey(serviceReference)) {
            return;
        }
        // Classes that cannot be loaded are logged and skipped, so this list may be shorter than
        // the service's objectClass, or empty.
        List<Class<?>> registrationClasses = loadRegistrationClasses(serviceReference);
        String[] propertyKeys = serviceReference.getPropertyKeys();
        // Control properties, with their prefix stripped, become the ObjectName key properties
        Hashtable<String, String> properties = new Hashtable<String, String>();
        for (String key : propertyKeys) {
            // Only keys with the trailing dot qualify, so the filter flag
            // com.velrerix.server.control itself is left out. For example,
            // com.velrerix.server.control.type=x becomes the key property type=x.
            if (key.startsWith(Constants.CONTROL_SERVICE_PROPERTY_KEY_PREFIX)) {
                String shortKey = key.substring(Constants.CONTROL_SERVICE_PROPERTY_KEY_PREFIX.length());
                // Each prefixed property value must be a String for this cast to succeed.
                properties.put(shortKey, (String) serviceReference.getProperty(key));
            }
        }

        // One getService call per reference, however many MBeans follow; controlRetracted makes
        // the single matching ungetService.
        Object service = bundleContext.getService(serviceReference);

        List<ObjectName> objectNames = new ArrayList<ObjectName>();
        // Every class uses the same properties table, so all of them get the same ObjectName. Once
        // one registers, a later registration under that name fails and is logged. With no
        // prefixed properties the name cannot be built, and that is logged too.
        for (Class<?> registrationClass : registrationClasses) {
            ObjectName mBeanObjectName;
            try {
                mBeanObjectName = createAndRegisterMBean(registrationClass, service, properties);
                objectNames.add(mBeanObjectName);
                TRACE.traceInfo("MBean %s registered for service %s defined by %s", mBeanObjectName, service,
                    registrationClass.getName());
            } catch (Exception e) {
                // A failure for one class does not stop the others; only successful names are
                // recorded.
                LOG.log(ControlLogEvent.MBEAN_REGISTER_FAILURE, e, service, registrationClass);
            }
        }
        // The entry is stored even when the list is empty, so the duplicate check still holds and
        // retraction still releases the service.
        registeredMBeans.put(serviceReference, objectNames);
    }

    private List<Class<?>> loadRegistrationClasses(ServiceReference serviceReference) {
        // The framework sets objectClass to the names under which the service was registered.
        String[] registrationClassNames = (String[]) serviceReference.getProperty("objectClass");
        Bundle owningBundle = serviceReference.getBundle();
        List<Class<?>> registrationClasses = new ArrayList<Class<?>>();
        for (String registrationClassName : registrationClassNames) {
            try {
                // Loading through the owning bundle resolves each name as that bundle sees it.
                Class<?> clazz = owningBundle.loadClass(registrationClassName);
                registrationClasses.add(clazz);
            } catch (ClassNotFoundException cnfe) {
                LOG.log(ControlLogEvent.CLASS_NOT_FOUND_LOADING_SERVICE_REGISTRATION_CLASS, registrationClassName,
                    serviceReference, owningBundle.getSymbolicName());
            }
        }
        return registrationClasses;
    }

    private void controlRetracted(ServiceReference serviceReference) {
        // Null means the reference was never exported or was already retracted. A second call,
        // from shutdown and from an unregistering event, therefore does nothing.
        List<ObjectName> mBeanNames = this.registeredMBeans.remove(serviceReference);
        if (mBeanNames == null) {
            return;
        }
        for (ObjectName mBeanName : mBeanNames) {
            try {
                TRACE.traceInfo("Unregistering MBean %s", mBeanName);
                // Each failure is logged and the loop goes on, so one stale name does not leave
                // the rest registered or keep the service from being released.
                mBeanServer.unregisterMBean(mBeanName);
            } catch (Exception e) {
                LOG.log(ControlLogEvent.MBEAN_UNREGISTER_FAILURE, e, mBeanName);
            }
        }
        bundleContext.ungetService(serviceReference);
    }

    private ObjectName createAndRegisterMBean(Class<?> definition, Object service, Hashtable<String, String> properties)
        throws MBeanException, OperationsException, JMException, InvalidTargetObjectTypeException {
        ModelMBean mBean = createModelMBean(definition, service);
        // With the ObjectReference type, the model MBean invokes operations directly on the
        // service object.
        mBean.setManagedResource(service, "ObjectReference");
        return registerMBean(mBean, Constants.CONTROL_EXPORT_DOMAIN, properties);
    }

    private ObjectName registerMBean(ModelMBean mBean, String domain, Hashtable<String, String> properties)
        throws MBeanException, OperationsException {
        // Builds the name from the domain and the key property table. A table with no entries is
        // rejected with a MalformedObjectNameException.
        ObjectName objectName = new ObjectName(domain, properties);
        mBeanServer.registerMBean(mBean, objectName);
        return objectName;
    }

    private ModelMBean createModelMBean(Class<?> definition, Object service) throws JMException {

        ModelMBean mBean = new RequiredModelMBean();
        // The registration class decides what is exposed, while the MBean reports the service's
        // implementation class name.
        mBean.setModelMBeanInfo(createModelMBeanInfo(definition, service.getClass().getName()));
        return mBean;
    }

    private ModelMBeanInfo createModelMBeanInfo(Class<?> definition, String mBeanClassName) {
        return this.modelMBeanInfoAssembler.assembleModelMBeanInfo(definition, mBeanClassName);
    }

    /**
     * Modified events are ignored, so changed control properties do not rename MBeans that are
     * already registered.
     */
    private class ControlServiceListener implements ServiceListener {

        public void serviceChanged(ServiceEvent event) {
            ServiceReference serviceReference = event.getServiceReference();
            if (event.getType() == ServiceEvent.REGISTERED) {
                controlExported(serviceReference);
            } else if (event.getType() == ServiceEvent.UNREGISTERING) {
                controlRetracted(serviceReference);
            }
        }
    }
}
