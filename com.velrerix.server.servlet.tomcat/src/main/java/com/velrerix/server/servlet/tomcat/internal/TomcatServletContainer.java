/*
 * Builds, runs and tears down one embedded Catalina server from the configuration, and manages web
 * application contexts on its single host. start must finish before the context methods are used,
 * because it is the only place the server and host fields are set, and it sets them only after
 * Catalina has started. createContext makes a context with a bundle-backed loader, addContext
 * starts it by joining it to the running host, and removeContext drops it. The shared executor
 * starts before the connectors are added and stops after Catalina.
 */
package com.velrerix.server.servlet.tomcat.internal;

import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;
import com.velrerix.server.serviceability.tracing.TracingService;
import com.velrerix.server.servlet.core.DeployedWebApplicationNamesRegistry;
import com.velrerix.server.servlet.core.DynamicContext;
import com.velrerix.server.servlet.core.ServletContainer;
import com.velrerix.server.servlet.core.ServletContainerConfiguration;
import com.velrerix.server.servlet.tomcat.TomcatContext;
import com.velrerix.server.servlet.tomcat.TomcatDynamicContext;
import com.velrerix.server.servlet.tomcat.TomcatServletContainerConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Executor;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Embedded;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.tomcat.util.IntrospectionUtils;
import org.osgi.framework.Bundle;
import org.springframework.util.StringUtils;

/**
 * The servlet container: an embedded Catalina with one engine and host, the connectors and listeners of its
 * configuration, request threads from the given executor, and the {@link ApplicationNameTrackingValve} in the host's
 * pipeline.
 */
public final class TomcatServletContainer implements ServletContainer {

    private static final String[] APPLICATION_EXPOSED_PACKAGES = { "javax.servlet", "javax.servlet.http",
        "com.velrerix.server.servlet.tomcat" };

    private static final LogService LOGGER = LogServiceFactory.getLogService();

    private static final Tracer TRACER = TracerFactory.createTracer(TomcatServletContainer.class);

    private final TomcatServletContainerConfiguration configuration;

    private final Executor executor;

    private final TracingService tracingService;

    private final DeployedWebApplicationNamesRegistry namesRegistry;

    private Embedded embedded;

    private StandardHost host;

    public TomcatServletContainer(TomcatServletContainerConfiguration configuration, Executor executor,
        TracingService tracingService, DeployedWebApplicationNamesRegistry namesRegistry) {
        this.configuration = configuration;
        this.executor = executor;
        this.tracingService = tracingService;
        this.namesRegistry = namesRegistry;
    }

    public void start() throws Exception {
        Embedded embedded = new Embedded();
        embedded.setName(this.configuration.getName());
        embedded.setRedirectStreams(false);
        embedded.setUseNaming(false);
        embedded.setCatalinaHome(this.configuration.getWorkDir());
        embedded.setCatalinaBase(this.configuration.getWorkDir());
        for (Map<String, String> listener : this.configuration.getListeners()) {
            // Each listener entry needs a className attribute naming a class that has a public
            // no-argument constructor and is visible to this class's loader. A missing or wrong
            // name makes start fail.
            embedded.addLifecycleListener((LifecycleListener) getClass().getClassLoader().loadClass(listener.get("className")).newInstance());
        }

        Engine engine = embedded.createEngine();
        engine.setName(this.configuration.getName());
        engine.setDefaultHost(this.configuration.getHostName());
        // The jvmRoute is set only when it has non-blank text; otherwise the engine keeps its
        // default.
        if (StringUtils.hasText(this.configuration.getJvmRoute())) {
            engine.setJvmRoute(this.configuration.getJvmRoute());
        }
        // The users-file realm is installed only if the file exists, so a missing file leaves the
        // engine without that realm instead of failing start.
        if (new File(this.configuration.getTomcatUsersXml()).isFile()) {
            MemoryRealm realm = new MemoryRealm();
            realm.setPathname(this.configuration.getTomcatUsersXml());
            engine.setRealm(realm);
        }

        StandardHost host = (StandardHost) embedded.createHost(this.configuration.getHostName(), this.configuration.getApplicationDir());
        host.setWorkDir(this.configuration.getWorkDir());
        AccessLogValve accessLog = new AccessLogValve();
        accessLog.setDirectory(this.configuration.getAccessLogDir());
        accessLog.setPattern(this.configuration.getAccessLogFormat());
        // Valves are added in this order, so the access log valve comes ahead of the name tracking
        // valve in the host's pipeline.
        host.addValve(accessLog);
        host.addValve(new ApplicationNameTrackingValve(this.tracingService, this.namesRegistry));
        engine.addChild(host);
        embedded.addEngine(engine);

        // Embedded starts and stops its engines and connectors, not its executors.
        this.executor.start();
        for (Map<String, String> attributes : this.configuration.getConnectors()) {
            // The protocol attribute picks the handler, and the loop below sets every attribute by
            // name, the protocol included. With port 8080, for example, setProperty("port",
            // "8080") sets the port.
            Connector connector = new Connector(attributes.get("protocol"));
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                IntrospectionUtils.setProperty(connector, attribute.getKey(), attribute.getValue());
            }
            // Finds setExecutor taking a java.util.concurrent.Executor on the protocol handler and
            // passes it the shared executor, so request processing runs on its threads.
            IntrospectionUtils.callMethod1(connector.getProtocolHandler(), "setExecutor", this.executor,
                java.util.concurrent.Executor.class.getName(), getClass().getClassLoader());
            embedded.addConnector(connector);
        }

        embedded.start();
        // These fields are assigned only after a successful start, so a failed start leaves them
        // null and stop then skips Catalina.
        this.embedded = embedded;
        this.host = host;
        LOGGER.log(ServletLogEvent.CONTAINER_STARTED, this.configuration.getName(), this.configuration.getConnectors());
    }

    public void stop() throws LifecycleException {
        if (this.embedded != null) {
            this.embedded.stop();
        }
        // Runs after Catalina stops, so the connectors are gone before the pool ends. It also runs
        // if Catalina never started.
        this.executor.stop();
    }

    public DynamicContext createContext(String contextPath, File webRoot, Bundle contextBundle, Bundle webBundle) {
        // The context's classes and resources come from the web bundle through BundleLoader, and
        // the configured default web.xml and context.xml apply to it.
        StandardContext context = (StandardContext) this.embedded.createContext(contextPath, webRoot.getAbsolutePath());
        context.setLoader(new BundleLoader(webBundle));
        context.setDefaultWebXml(this.configuration.getDefaultWebXml());
        context.setDefaultContextXml(this.configuration.getDefaultContextXml());
        return new TomcatDynamicContext(context);
    }

    public boolean addContext(DynamicContext context, Bundle webBundle) {
        Context catalinaContext = ((TomcatContext) context).getCatalinaContext();
        try {
            // Adding a context to the running host starts it. A failed start shows up either as a
            // RuntimeException here or as an unavailable context afterwards, and both cases return
            // false.
            this.host.addChild(catalinaContext);
        } catch (RuntimeException e) {
            TRACER.traceError("Context '%s' failed to start", e, context.getPath());
            return false;
        }
        return catalinaContext.getAvailable();
    }

    public void removeContext(String contextPath) {
        // Finds the child by the context path; an unknown path is ignored.
        Container context = this.host.findChild(contextPath);
        if (context != null) {
            this.host.removeChild(context);
        }
    }

    public String[] getPackageNamesOfDependenciesThatContainApplicationExposedTypes() {
        // Returns a copy, so callers cannot change the static array seen by later calls.
        return APPLICATION_EXPOSED_PACKAGES.clone();
    }

    public ServletContainerConfiguration getConfiguration() {
        return this.configuration;
    }

    public Iterable<TomcatContext> getContexts() {
        // Builds a fresh snapshot on each call, so contexts added or removed later do not appear
        // in it.
        List<TomcatContext> contexts = new ArrayList<TomcatContext>();
        for (Container child : this.host.findChildren()) {
            contexts.add(new TomcatContext((Context) child));
        }
        return contexts;
    }
}
