/*
 * Checks that the post-processor swaps a definition of Spring's MBeanExporter for one of
 * ServerMBeanExporter taking the tracing service as constructor argument, that the bean then
 * instantiates as that type, and that a shutdown-tracing bean is added under a fixed name.
 */
package com.velrerix.server.kernel.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velrerix.server.serviceability.tracing.TracingService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.jmx.export.MBeanExporter;

public class ServerExtensionConfiguringOsgiPostProcessorTests {

    /**
     * Builds a proxy of the given interface that returns null from every method. That is enough
     * here, because the test checks only identities and bean types.
     */
    private static <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {

            public Object invoke(Object proxy, Method method, Object[] args) {
                return null;
            }
        }));
    }

    @Test
    public void mBeanExporterDefinitionIsReplaced() throws Exception {
        TracingService tracingService = stub(TracingService.class);
        DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        beanFactory.registerBeanDefinition("exporter", new RootBeanDefinition(MBeanExporter.class));

        new ServerExtensionConfiguringOsgiPostProcessor(tracingService).postProcessBeanFactory(stub(BundleContext.class), beanFactory);

        BeanDefinition definition = beanFactory.getBeanDefinition("exporter");
        assertEquals(ServerMBeanExporter.class.getName(), definition.getBeanClassName());
        // The tracing service must be the first generic constructor argument, not an indexed one.
        assertSame(tracingService, definition.getConstructorArgumentValues().getGenericArgumentValues().get(0).getValue());
        assertTrue(beanFactory.getBean("exporter") instanceof ServerMBeanExporter);
        assertTrue(beanFactory.containsBean("com.velrerix.server.applicationContextShutdownBean"));
    }
}
