/*
 * Builds a web module's deployment descriptor from its bundle manifest. buildDeploymentDescriptor
 * reads the manifest's main attributes and symbolic name, then, when isSpringDmPoweredModule
 * agrees, adds one DispatcherServlet and a list of DelegatingFilterProxy filters. The servlet and
 * every filter get the same contextAttribute init parameter, derived from the symbolic name, so
 * they all look up one attribute. Header values are split by parseCommaDelimitedString, and filter
 * declarations by a HeaderParser created once per builder. Subclasses can override the protected
 * steps to change detection, parsing or defaults.
 */
package com.velrerix.server.web.core.internal.webxml;

import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.parse.HeaderDeclaration;
import com.velrerix.server.osgi.manifest.parse.HeaderParser;
import com.velrerix.server.osgi.manifest.parse.HeaderParserFactory;
import com.velrerix.server.osgi.manifest.parse.OSGiIntegrationLogService;
import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.EntryExitTraceLevel;
import com.velrerix.server.web.core.WebManifestHeaders;
import com.velrerix.server.web.core.internal.ApplicationContextRetrievingAndPublishingCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;

import org.springframework.util.StringUtils;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Standard {@link WebModuleDeploymentDescriptorBuilder} implementation.
 * 
 */
class StandardWebModuleDeploymentDescriptorBuilder implements WebModuleDeploymentDescriptorBuilder {

    public static final String DELEGATING_FILTER_PROXY_CLASS_NAME = DelegatingFilterProxy.class.getName();

    public static final String CONTEXT_ATTRIBUTE = "contextAttribute";

    public static final String TARGET_FILTER_LIFECYCLE = "targetFilterLifecycle";

    public static final String DISPATCHER_SERVLET_CLASS_NAME = DispatcherServlet.class.getName();

    public static final String DISPATCHER_SERVLET_SUFFIX = "-DispatcherServlet";

    private static final String URL_PATTERNS_DIRECTIVE = "url-patterns";

    /**
     * Created with the builder and reused for every module; it turns the Web-FilterMappings header
     * into declarations that carry names and directives.
     */
    private final HeaderParser headerParser = HeaderParserFactory.newHeaderParser(new OSGiIntegrationLogService());

    public DeploymentDescriptor buildDeploymentDescriptor(Module module) {
        BundleManifest bundleManifest = module.getModuleData().getBundleManifest();
        Attributes attributes = bundleManifest.toManifest().getMainAttributes();
        String bundleSymbolicName = bundleManifest.getBundleSymbolicName().getSymbolicName();
        // For symbolic name com.example.app, the servlet is named
        // com.example.app-DispatcherServlet.
        String dispatcherServletName = bundleSymbolicName + DISPATCHER_SERVLET_SUFFIX;
        // Passed to the servlet and to every filter as their contextAttribute init parameter, so
        // they all resolve the same attribute.
        String contextAttribute = bundleSymbolicName + ApplicationContextRetrievingAndPublishingCallback.APPLICATION_CONTEXT_SUFFIX;

        DeploymentDescriptor deploymentDescriptor = new DeploymentDescriptor();

        // If this returns false, neither the servlet nor any filter is added to the new
        // descriptor.
        if (isSpringDmPoweredModule(module)) {
            deploymentDescriptor.getServlets().add(retrieveDispatcherServlet(attributes, dispatcherServletName, contextAttribute));
            deploymentDescriptor.setFilters(retrieveDelegatingFilterProxies(attributes, contextAttribute));
        }

        return deploymentDescriptor;
    }

    /**
     * Protected so that a subclass can limit which modules receive the servlet and filters.
     */
    protected boolean isSpringDmPoweredModule(Module module) {
        // Every module is currently treated as Spring-DM-powered.
        return true;
    }

    /**
     * A declaration without a url-patterns directive passes null here, which yields an empty list.
     */
    protected List<String> parseUrlPatterns(HeaderDeclaration declaration) {
        return parseCommaDelimitedString(declaration.getDirectives().get(URL_PATTERNS_DIRECTIVE));
    }

    @EntryExitTraceLevel(Level.DEBUG)
    protected List<String> parseCommaDelimitedString(String string) {
        List<String> strings = new ArrayList<String>();
        // Null, empty or whitespace-only input returns an empty list rather than a list holding
        // one blank entry.
        if (StringUtils.hasText(string)) {
            String[] stringArray = string.split(",");
            for (int i = 0; i < stringArray.length; i++) {
                // Each piece is trimmed, so "/a, /b" gives /a and /b; String.split drops trailing
                // empty pieces, so "/a," gives only /a.
                stringArray[i] = stringArray[i].trim();
                strings.add(stringArray[i]);
            }
        }
        return strings;
    }

    protected List<Filter> retrieveDelegatingFilterProxies(Attributes attributes, String contextAttribute) {
        List<Filter> filters = new ArrayList<Filter>();

        // Attributes returns null when the header is missing, and the method then returns an empty
        // list.
        String bundleHeader = attributes.getValue("Web-FilterMappings");
        if (StringUtils.hasText(bundleHeader)) {
            List<HeaderDeclaration> declarations = headerParser.parseWebFilterMappingsHeader(bundleHeader);

            for (HeaderDeclaration declaration : declarations) {
                // Only the first name in a declaration is used as the filter name.
                String filterName = declaration.getNames().get(0);

                Filter filter = new Filter(filterName, DELEGATING_FILTER_PROXY_CLASS_NAME);
                filter.addInitParam(CONTEXT_ATTRIBUTE, contextAttribute);

                String targetFilterLifecycle = declaration.getDirectives().get(TARGET_FILTER_LIFECYCLE);
                // Defaults to "true" when the directive is absent or blank; otherwise the trimmed
                // value is passed on as given.
                targetFilterLifecycle = (StringUtils.hasText(targetFilterLifecycle) ? targetFilterLifecycle.trim()
                    : Boolean.TRUE.toString());
                filter.addInitParam(TARGET_FILTER_LIFECYCLE, targetFilterLifecycle);

                // Parsed once per declaration and shared by every URL pattern mapping of this
                // filter; an absent dispatcher directive gives an empty list.
                List<String> dispatcherMappings = parseCommaDelimitedString(declaration.getDirectives().get("dispatcher"));

                // A declaration with no url-patterns still produces a filter, but that filter has
                // no mappings.
                for (String urlPattern : parseUrlPatterns(declaration)) {
                    filter.addMapping(urlPattern, dispatcherMappings);
                }

                filters.add(filter);
            }
        }
        return filters;
    }

    protected Servlet retrieveDispatcherServlet(Attributes attributes, String dispatcherServletName,
        String contextAttribute) {
        List<String> dispatcherServletUrlPatterns = retrieveDispatcherServletUrlPatterns(attributes);
        Servlet dispatcherServlet = new Servlet(dispatcherServletName, DISPATCHER_SERVLET_CLASS_NAME, 2);
        dispatcherServlet.addInitParam(CONTEXT_ATTRIBUTE, contextAttribute);
        dispatcherServlet.addMappings(dispatcherServletUrlPatterns);
        return dispatcherServlet;
    }

    protected List<String> retrieveDispatcherServletUrlPatterns(Attributes attributes) {
        List<String> dispatcherServletUrlPatterns = parseCommaDelimitedString(attributes
            .getValue("Web-DispatcherServletUrlPatterns"));

        // The defaults apply when the header is absent or blank, or when it parses to no entries.
        if (dispatcherServletUrlPatterns.isEmpty()) {
            // Arrays.asList returns a fixed-size list backed by the array, so callers must not add
            // entries to it or remove entries from it.
            dispatcherServletUrlPatterns = Arrays.asList(WebManifestHeaders.DEFAULT_DISPATCHER_SERVLET_URL_PATTERNS);
        }
        return dispatcherServletUrlPatterns;
    }
}
