package com.velrerix.server.ffdc.core.internal;

import com.velrerix.server.kernel.core.Subsystem;
import com.velrerix.server.kernel.core.SubsystemRegistry;
import com.velrerix.server.serviceability.ffdc.FFDCService;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.osgi.context.ConfigurableOsgiBundleApplicationContext;
import org.springframework.osgi.context.event.OsgiBundleApplicationContextEvent;
import org.springframework.osgi.context.event.OsgiBundleApplicationContextListener;
import org.springframework.osgi.context.event.OsgiBundleContextFailedEvent;

/**
 * Monitors for subsystem failures
 */
final class SubsystemMonitor implements BundleContextAware, InitializingBean, DisposableBean {
    private final LogService LOG = LogServiceFactory.getLogService();

    private final SubsystemRegistry subsystemRegistry;
    private final FFDCService ffdcService;

    /**
     * Volatile because lifecycle callbacks write these fields and other threads may read them.
     */
    private volatile BundleContext bundleContext;
    private volatile ServiceRegistration listenerRegistration;

    public SubsystemMonitor(SubsystemRegistry subsystemRegistry, FFDCService ffdcService) {
        this.subsystemRegistry = subsystemRegistry;
        this.ffdcService = ffdcService;
    }

    /**
     * Method allowing access to the application context and finding the
     * application context's OSGi bundle, if available (null if the context
     * is not an OSGi bundle application context).
     * 
     * @param event The application context event.
     * @return The context's OSGi bundle.
     */
    public static Bundle getOsgiBundle(OsgiBundleApplicationContextEvent event) {
        Bundle bundle = null;
        ApplicationContext applicationContext = event.getApplicationContext();
        // Any other context type leaves the result null.
        if (applicationContext instanceof ConfigurableOsgiBundleApplicationContext) {
            ConfigurableOsgiBundleApplicationContext osgiBundleApplicationContext = (ConfigurableOsgiBundleApplicationContext) applicationContext;
            bundle = osgiBundleApplicationContext.getBundle();
        }
        return bundle;
    }

    /**
     * The bundle context of the bundle importing this context monitor
     */
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Register the service to listen out for context failed events
     * 
     * {@inheritDoc}
     */
    public void afterPropertiesSet() throws Exception {
        // Needs the bundle context from setBundleContext first, which Spring supplies before
        // afterPropertiesSet. The registration is kept so destroy can unregister the listener.
        this.listenerRegistration = this.bundleContext.registerService(OsgiBundleApplicationContextListener.class.getName(),
            new SubsystemFailureListener(), null);
    }

    /**
     * Unregister the application context listener
     * 
     * {@inheritDoc}
     */
    public void destroy() throws Exception {
        // The registration is null if afterPropertiesSet never ran or failed, so destroy must not
        // assume it exists.
        if (this.listenerRegistration != null) {
            this.listenerRegistration.unregister();
        }

    }

    /**
     * Listen for subsystem failure events and dump captures on receipt of an
     * OsgiBundleContextFailedEvent
     */
    final class SubsystemFailureListener implements OsgiBundleApplicationContextListener {
        public void onOsgiApplicationEvent(OsgiBundleApplicationContextEvent event) {
            // Only failed-context events are acted on. All other context events are ignored.
            if (event instanceof OsgiBundleContextFailedEvent) {
                OsgiBundleContextFailedEvent failedEvent = (OsgiBundleContextFailedEvent) event;
                // The bundle is null if the failed context is not an OSGi bundle context. It is
                // still passed to the registry as is.
                Bundle bundle = getOsgiBundle(event);
                Subsystem subsystem = subsystemRegistry.getSubsystemByBundle(bundle);
                // Failures of bundles that no subsystem owns are ignored: nothing is logged and no
                // dump is taken.
                if (subsystem != null) {
                    LOG.log(FFDCLogEvent.SUBSYSTEM_BUNDLE_FAILED, failedEvent.getFailureCause(), bundle.getSymbolicName(), subsystem.getName());
                    // The dump records the same failure cause that was just logged.
                    ffdcService.generateDump(failedEvent.getFailureCause());
                }
            }
        }
    }

}
