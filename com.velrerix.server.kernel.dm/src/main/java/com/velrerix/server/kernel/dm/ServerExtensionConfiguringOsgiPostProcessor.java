/*
 * Adjusts a bundle's Spring bean factory through its bean definitions. A bean named loadTimeWeaver
 * is switched to ServerLoadTimeWeaver. Every definition whose class is exactly MBeanExporter or
 * AnnotationMBeanExporter is pointed at the server's matching exporter, with the tracing service
 * added as a constructor argument. A shutdown bean is then registered as a singleton.
 * postProcessBeanFactory runs these three steps in that fixed order, and only definitions are
 * rewritten, so the changes take effect when the factory later instantiates those beans.
 */
package com.velrerix.server.kernel.dm;

import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;
import com.velrerix.server.serviceability.tracing.TracingService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;
import org.springframework.osgi.extender.OsgiBeanFactoryPostProcessor;

public class ServerExtensionConfiguringOsgiPostProcessor implements OsgiBeanFactoryPostProcessor {

    /**
     * Spring's registerSingleton rejects a name that is already bound, so a factory that already
     * holds a bean under this name makes registration fail.
     */
    private static final String APPLICATION_CONTEXT_SHUTDOWN_BEAN_NAME = "com.velrerix.server.applicationContextShutdownBean";
    
    private static final Tracer TRACER = TracerFactory.createTracer(ServerExtensionConfiguringOsgiPostProcessor.class);
    
    /**
     * The same instance is added to every retargeted exporter definition, so all exporters share
     * it.
     */
    private final TracingService tracingService;

    ServerExtensionConfiguringOsgiPostProcessor(TracingService tracingService) {
        this.tracingService = tracingService;
    }

    public void postProcessBeanFactory(BundleContext bundleContext, ConfigurableListableBeanFactory beanFactory) throws BeansException, InvalidSyntaxException,
            BundleException {
        processLoadTimeWeaver(bundleContext, beanFactory);
        processMBeanExporter(bundleContext, beanFactory);
        addShutdownBean(beanFactory);
    }

    private void addShutdownBean(ConfigurableListableBeanFactory beanFactory) {
        // Registered as a ready-made instance rather than as a definition, so the factory does not
        // create it and the definition rewriting never sees it.
        beanFactory.registerSingleton(APPLICATION_CONTEXT_SHUTDOWN_BEAN_NAME, new ApplicationContextShutdownBean());
    }

    private void processLoadTimeWeaver(BundleContext bundleContext, ConfigurableListableBeanFactory beanFactory) {
        // Matches on the bean name alone, not the class; only the class name is replaced, so the
        // definition's other properties are kept.
        if (beanFactory.containsBean("loadTimeWeaver")) {
            BeanDefinition ltwBean = beanFactory.getBeanDefinition("loadTimeWeaver");
            ltwBean.setBeanClassName(ServerLoadTimeWeaver.class.getName());
            if (TRACER.isInfoEnabled()) {
                TRACER.traceInfo("Found load-time weaver bean for bundle '%s'. Switching to ServerLoadTimeWeaver.", bundleContext.getBundle());
            }
        }
        else {
            if (TRACER.isInfoEnabled()) {
                TRACER.traceInfo("Load-time weaving not enabled for bundle '%s',", bundleContext.getBundle());
            }
        }
    }

    private void processMBeanExporter(BundleContext bundleContext, ConfigurableListableBeanFactory beanFactory) {
        boolean foundExporter = false;
        String[] beanDefinitionNames = beanFactory.getBeanDefinitionNames();
        for (String beanDefinitionName : beanDefinitionNames) {
            BeanDefinition definition = beanFactory.getBeanDefinition(beanDefinitionName);
            // The exact class name must match, so subclasses, and definitions with a null class
            // name, are left unchanged.
            if (MBeanExporter.class.getName().equals(definition.getBeanClassName())) {
                definition.setBeanClassName(ServerMBeanExporter.class.getName());
                ConstructorArgumentValues constructorArgs = definition.getConstructorArgumentValues();
                // Added as an untyped, unindexed argument that Spring resolves against the new
                // class's constructor; any arguments already on the definition are kept.
                constructorArgs.addGenericArgumentValue(tracingService);
                foundExporter = true;
            }
            else if (AnnotationMBeanExporter.class.getName().equals(definition.getBeanClassName())) {
                definition.setBeanClassName(ServerAnnotationMBeanExporter.class.getName());
                ConstructorArgumentValues constructorArgs = definition.getConstructorArgumentValues();
                constructorArgs.addGenericArgumentValue(tracingService);
                foundExporter = true;
            }
            
        }
        
        // Logged once per factory after the loop; foundExporter only records that at least one
        // definition was retargeted, not which kind or how many.
        if (TRACER.isInfoEnabled()) {
            if (foundExporter) {
                TRACER.traceInfo("Found MBean exporter bean for bundle '%s'. Switching to ServerMBeanExporter or ServerAnnotationMBeanExporter.", bundleContext.getBundle());                
            } else {
                TRACER.traceInfo("MBean exporting not enabled for bundle '%s',", bundleContext.getBundle());
            }
        }
    }
}
