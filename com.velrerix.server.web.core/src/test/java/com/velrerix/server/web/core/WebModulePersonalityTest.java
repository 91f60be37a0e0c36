/*
 * Tests WebModulePersonality on modules laid out in temporary directories, with collaborators from
 * TestModules.stub. Headers are written as manifest text and parsed by
 * StandardBundleManifestFactory. The tests check the web.xml and Bundle-Class-Path that transform
 * produces. They also check that transform rejects a top-level WEB-INF and malformed
 * Web-FilterMappings values. Finally, they check that the dynamic context stored by onStarting is
 * found again when OsgiWebApplicationContextCreator builds the application context through a
 * registry returning the module.
 */
package com.velrerix.server.web.core;

import static com.velrerix.server.web.core.TestModules.moduleData;
import static com.velrerix.server.web.core.TestModules.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrerix.server.common.math.Version;
import com.velrerix.server.deployer.core.DeploymentContext;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleRegistry;
import com.velrerix.server.kernel.core.BundleStarter;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.StandardBundleManifestFactory;
import com.velrerix.server.osgi.manifest.parse.FatalParseException;
import com.velrerix.server.servlet.core.DeployedWebApplicationNamesRegistry;
import com.velrerix.server.servlet.core.DynamicContext;
import com.velrerix.server.servlet.core.ServletContainer;
import com.velrerix.server.web.dm.OsgiWebApplicationContextCreator;
import com.velrerix.server.web.dm.ServerOsgiBundleXmlWebApplicationContext;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class WebModulePersonalityTest {

    /**
     * Returned by both stubbed bundles in the third test. Modules built by the module helper have
     * no getBundle answer.
     */
    private final Hashtable<String, String> headers = new Hashtable<String, String>();

    /**
     * The module data's attribute map, shared with the module stubs. The third test reads the
     * dynamic context back from it after onStarting.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    @Test
    public void transformGivesTheModuleAWarLayoutAndAWebXmlFromItsHeaders() throws Exception {
        File dir = Files.createTempDirectory("greeting.web").toFile();
        new File(dir, "MODULE-INF/WEB-INF/lib").mkdirs();
        // An empty file is enough for helper.jar to be expected on the bundle class path.
        new File(dir, "MODULE-INF/WEB-INF/lib/helper.jar").createNewFile();
        // Two dispatcher-servlet patterns, and one filter with two URL patterns and two
        // dispatchers. The expected web.xml shows the quoted lists split at commas with the spaces
        // dropped: "REQUEST, FORWARD" becomes REQUEST and FORWARD.
        BundleManifest manifest = manifest("Web-DispatcherServletUrlPatterns: /app/*, *.do",
            "Web-FilterMappings: securityFilter;url-patterns:=\"/secure/*,/admin/*\";dispatcher:=\"REQUEST, FORWARD\"");

        personality(module(dir, manifest)).transform();

        String webXml = new String(Files.readAllBytes(new File(dir, "MODULE-INF/WEB-INF/web.xml").toPath()), StandardCharsets.UTF_8);
        // Both the filter and the dispatcher servlet carry this init-param. Its value is
        // greeting.web, the manifest's Bundle-SymbolicName, followed by -ApplicationContext. It
        // cannot come from the temporary directory's name, which has a random suffix.
        String context = "<init-param><param-name>contextAttribute</param-name><param-value>greeting.web-ApplicationContext</param-value></init-param>";
        String mapping = "<filter-mapping><filter-name>securityFilter</filter-name><url-pattern>%s</url-pattern>"
            + "<dispatcher>REQUEST</dispatcher><dispatcher>FORWARD</dispatcher></filter-mapping>";
        String servletMapping = "<servlet-mapping><servlet-name>greeting.web-DispatcherServlet</servlet-name><url-pattern>%s</url-pattern></servlet-mapping>";
        // The expected document has no context-param. It has the 30-minute session timeout, the
        // three welcome files, the filter as a DelegatingFilterProxy, both filter mappings, and
        // the servlet with load-on-startup 2 and its two mappings. The actual text is normalized
        // first: whitespace between tags is removed, and the XML declaration and any trailing
        // whitespace are stripped, so indentation does not affect the comparison.
        assertEquals("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
            + "<session-config><session-timeout>30</session-timeout></session-config><welcome-file-list><welcome-file>index.html</welcome-file>"
            + "<welcome-file>index.htm</welcome-file><welcome-file>index.jsp</welcome-file></welcome-file-list>"
            + "<filter><filter-name>securityFilter</filter-name><filter-class>org.springframework.web.filter.DelegatingFilterProxy</filter-class>" + context
            + "<init-param><param-name>targetFilterLifecycle</param-name><param-value>true</param-value></init-param></filter>"
            + String.format(mapping, "/secure/*") + String.format(mapping, "/admin/*")
            + "<servlet><servlet-name>greeting.web-DispatcherServlet</servlet-name><servlet-class>org.springframework.web.servlet.DispatcherServlet"
            + "</servlet-class>" + context + "<load-on-startup>2</load-on-startup></servlet>" + String.format(servletMapping, "/app/*")
            + String.format(servletMapping, "*.do") + "</web-app>", webXml.replaceAll(">\\s+<", "><").replaceAll("^<\\?xml[^>]*>|\\s+$", ""));
        // MODULE-INF itself goes on the class path, followed by each jar in
        // MODULE-INF/WEB-INF/lib.
        assertEquals("[., MODULE-INF, MODULE-INF/WEB-INF/lib/helper.jar]", manifest.getBundleClassPath().toString());

        // Without the header the dispatcher servlet takes the default patterns; a module without MODULE-INF gets one.
        File bare = Files.createTempDirectory("bare").toFile();
        personality(module(bare, manifest())).transform();
        String bareXml = new String(Files.readAllBytes(new File(bare, "MODULE-INF/WEB-INF/web.xml").toPath()), StandardCharsets.UTF_8);
        // The XML is passed as the assertion message so that a failure shows the whole generated
        // file.
        assertTrue(bareXml, bareXml.contains("<url-pattern>*.htm</url-pattern>") && !bareXml.contains("<filter>"));
    }

    @Test
    public void aTopLevelWebInfIsRefusedAndBadFilterMappingsDoNotParse() throws Exception {
        File dir = Files.createTempDirectory("bad.web").toFile();
        // A WEB-INF at the root instead of under MODULE-INF. transform is expected to throw
        // DeploymentException with the quoted format message.
        new File(dir, "WEB-INF").mkdirs();
        try {
            personality(module(dir, manifest())).transform();
            fail();
        } catch (DeploymentException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("uses invalid format: 'WEB-INF' must reside under '/MODULE-INF'."));
        }
        // Four malformed values: no filter name, an unclosed quote, a trailing bare g, and an
        // empty url-patterns value. Each must throw FatalParseException whose message starts by
        // quoting the header value.
        for (String mappings : new String[] { ";url-patterns:=/x", "f;url-patterns:=\"/x", "f;url-patterns:=/x;g", "f;url-patterns:=" }) {
            try {
                personality(module(Files.createTempDirectory("web").toFile(), manifest("Web-FilterMappings: " + mappings))).transform();
                fail(mappings);
            } catch (FatalParseException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Header '" + mappings + "' does not parse"));
            }
        }
    }

    @Test
    public void theDynamicContextCreatedOnStartingIsTheServletContextOfTheWebApplicationContext() throws Exception {
        File dir = Files.createTempDirectory("greeting.web").toFile();
        new File(dir, "MODULE-INF").mkdirs();
        final Map<String, Object> servletAttributes = new HashMap<String, Object>();
        // A ServletContext whose setAttribute stores into servletAttributes and whose getAttribute
        // reads from it. Every other method returns null, and the proxy ignores the result of void
        // methods.
        ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
            (proxy, method, args) -> method.getName().equals("setAttribute") ? servletAttributes.put((String) args[0], args[1])
                : method.getName().equals("getAttribute") ? servletAttributes.get(args[0]) : null);
        DynamicContext dynamicContext = stub(DynamicContext.class, "getServletContext", servletContext);
        this.headers.put("Module-Type", "Web");
        // This bundle, reached through the bundle context, answers getSymbolicName; the module's
        // own bundle stub answers getHeaders and getBundleContext.
        Bundle bundle = stub(Bundle.class, "getHeaders", this.headers, "getSymbolicName", "greeting.web");
        BundleContext bundleContext = stub(BundleContext.class, "getBundle", bundle);
        Module module = stub(Module.class, "getBundle", stub(Bundle.class, "getHeaders", this.headers, "getBundleContext", bundleContext),
            "getModuleData", moduleData(dir.getName(), dir, manifest(), this.attributes));
        // The application symbolic name greeting and version 1.0.0 are expected to produce the web
        // application id greeting-1.0.0. The container's createContext returns the dynamic context
        // built above.
        new WebModulePersonality(new StandardBundleManifestFactory(), stub(ServletContainer.class, "createContext", dynamicContext), module,
            stub(DeployedWebApplicationNamesRegistry.class), stub(DeploymentContext.class, "getApplicationSymbolicName", "greeting",
            "getApplicationVersion", new Version("1.0.0")),
            stub(BundleStarter.class)).onStarting();

        // A separate step after onStarting. The registry stub returns the module for any getModule
        // call, whatever bundle is asked about.
        ServerOsgiBundleXmlWebApplicationContext applicationContext = (ServerOsgiBundleXmlWebApplicationContext) new OsgiWebApplicationContextCreator(
            stub(ModuleRegistry.class, "getModule", module)).createApplicationContext(bundleContext);

        // onStarting stored the container's dynamic context in the module data. The application
        // context's servlet context is that context's servlet context. The servlet context now
        // holds both the bundle context and the application id.
        assertSame(dynamicContext, this.attributes.get(WebModulePersonality.DYNAMIC_CONTEXT_ATTRIBUTE));
        assertSame(servletContext, applicationContext.getServletContext());
        assertSame(bundleContext, servletAttributes.get(ServerOsgiBundleXmlWebApplicationContext.BUNDLE_CONTEXT_ATTRIBUTE));
        assertEquals("greeting-1.0.0", servletAttributes.get(WebModulePersonality.WEB_APPLICATION_ID_ATTRIBUTE));
    }

    private static BundleManifest manifest(String... headers) {
        // Every manifest has Bundle-SymbolicName greeting.web, followed by each given header on
        // its own line.
        StringBuilder text = new StringBuilder("Manifest-Version: 1.0\nBundle-SymbolicName: greeting.web\n");
        for (String header : headers) {
            text.append(header).append('\n');
        }
        return new StandardBundleManifestFactory().createBundleManifest(new StringReader(text.toString()));
    }

    private WebModulePersonality personality(Module module) {
        // Only the container's exposed-types method gets an answer. The registry, deployment
        // context and bundle starter answer null, false or 0 to every method.
        return new WebModulePersonality(new StandardBundleManifestFactory(), stub(ServletContainer.class,
            "getPackageNamesOfDependenciesThatContainApplicationExposedTypes", new String[] { "javax.servlet" }), module,
            stub(DeployedWebApplicationNamesRegistry.class), stub(DeploymentContext.class), stub(BundleStarter.class));
    }

    private Module module(File file, BundleManifest manifest) {
        // No getBundle answer, so these modules return a null bundle. The file name is the
        // directory's own name, random suffix included.
        return stub(Module.class, "getModuleData", moduleData(file.getName(), file, manifest, this.attributes));
    }
}
