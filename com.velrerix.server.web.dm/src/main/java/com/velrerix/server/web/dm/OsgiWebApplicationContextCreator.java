/*
 * Builds a Spring web application context for bundles whose manifest marks them as web modules,
 * and returns null for every other bundle. The module registry supplies the bundle's module, whose
 * data holds a DynamicContext; that context's ServletContext receives the new application context
 * under Spring's root attribute. If construction fails, the failure is stored under that same
 * attribute and then rethrown.
 */
package com.velrerix.server.web.dm;

import java.util.Dictionary;

import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleRegistry;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;
import com.velrerix.server.servlet.core.DynamicContext;

import javax.servlet.ServletContext;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.DelegatedExecutionOsgiBundleApplicationContext;
import org.springframework.osgi.extender.OsgiApplicationContextCreator;
import org.springframework.osgi.extender.support.ApplicationContextConfiguration;
import org.springframework.osgi.util.OsgiStringUtils;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public final class OsgiWebApplicationContextCreator implements OsgiApplicationContextCreator {

    private static final String WEB_PERSONALITY = "Web";

    /**
     * Key under which the module data is expected to hold the DynamicContext; it is read when a
     * web bundle is handled.
     */
    private static final String DYNAMIC_CONTEXT_ATTRIBUTE = "com.velrerix.server.web.core.WebModulePersonality.dynamicContext";

    private static final Tracer TRACER = TracerFactory.createTracer(OsgiWebApplicationContextCreator.class);

    private final ModuleRegistry moduleRegistry;

    /**
     * The registry is consulted only for bundles that pass the web module check.
     */
    public OsgiWebApplicationContextCreator(ModuleRegistry moduleRegistry) {
        this.moduleRegistry = moduleRegistry;
    }


    @Override
    public DelegatedExecutionOsgiBundleApplicationContext createApplicationContext(BundleContext bundleContext) throws Exception {

        // Rejects a null context before the bundle is read from it.
        Assert.notNull(bundleContext, "Can not create an application context for a null 'bundleContext'.");

        ServerOsgiBundleXmlWebApplicationContext applicationContext = null;

        Bundle bundle = bundleContext.getBundle();
        // This name is used only in trace and error messages.
        String bundleSymbolicName = OsgiStringUtils.nullSafeNameAndSymName(bundle);

        TRACER.traceVerbose("Considering creating a ServerOsgiBundleXmlWebApplicationContext for bundle [%s].", bundleSymbolicName);
        Dictionary<?, ?> headers = bundle.getHeaders();
        
        // A missing header gives null, which the hasText check below treats as not a web module.
        String moduleType = (String) headers.get("Module-Type");
        
        /* Only bundles whose Module-Type is "Web" get a web application context. */
        if (StringUtils.hasText(moduleType) && WEB_PERSONALITY.equalsIgnoreCase(moduleType.trim())) {
            // The header is trimmed and compared ignoring case, so a value of " web " qualifies,
            // while "Bundle" or an empty value does not.
            TRACER.traceInfo("Creating a ServerOsgiBundleXmlWebApplicationContext for web module bundle [%s].", bundleSymbolicName);

            Module module = this.moduleRegistry.getModule(bundle);
            // A module that is not registered, or that lacks this attribute, fails here or on the
            // next line with a NullPointerException.
            DynamicContext dc = (DynamicContext) module.getModuleData().getAttribute(DYNAMIC_CONTEXT_ATTRIBUTE);
            ServletContext servletContext = dc.getServletContext();

            Object attribute = servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
            // Any non-null value blocks creation, including a failure stored by an earlier
            // attempt, so each ServletContext holds at most one root context.
            if (attribute != null) {
                String errorMessage = new StringBuilder("Cannot create ServerOsgiBundleXmlWebApplicationContext for web module bundle [").append(
                    bundleSymbolicName).append("] because there is already an application context present in the ServletContext under attribute name [").append(
                    WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE).append("]").toString();
                TRACER.traceError(errorMessage);
                throw new IllegalStateException(errorMessage);
            }

            // Supplies the configuration locations and the publish-as-service flag that are read
            // from the bundle.
            ApplicationContextConfiguration config = new ApplicationContextConfiguration(bundle);
            TRACER.traceInfo("Created ApplicationContextConfiguration [%s] for bundle [%s].", config, bundleSymbolicName);

            /* Create a new ApplicationContext. */
            try {
                applicationContext = new ServerOsgiBundleXmlWebApplicationContext(config.getConfigurationLocations());
                // apply the associated bundle context
                applicationContext.setBundleContext(bundleContext);
                applicationContext.setServletContext(servletContext);
                // apply the publish context config
                applicationContext.setPublishContextAsService(config.isPublishContextAsService());
                // The context is published only after every setter has succeeded, so a partly
                // configured context is never visible.
                servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, applicationContext);
            } catch (RuntimeException ex) {
                // The exception itself takes the context's place, so code that reads the root
                // attribute sees the failure; rethrowing also reports it to the caller.
                servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ex);
                TRACER.traceError("ServerOsgiBundleXmlWebApplicationContext initialization for web module bundle [" + bundleSymbolicName + "] failed", ex);
                throw ex;
            } catch (Error err) {
                // Errors are handled the same way as runtime exceptions.
                servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, err);
                TRACER.traceError("ServerOsgiBundleXmlWebApplicationContext initialization for web module bundle [" + bundleSymbolicName + "] failed", err);
                throw err;
            }

        }

        // This is null when the bundle is not a web module.
        return applicationContext;
    }

}
