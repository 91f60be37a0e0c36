/*
 * Deploys a web module as a servlet web application, in steps driven by the deployer. transform
 * reshapes the module: it ensures a MODULE-INF directory, generates web.xml, adds package imports
 * to the manifest and rebuilds its Bundle-ClassPath from the WAR locations. onStarting creates a
 * DynamicContext from the context path and web root, stores it as a module data attribute and sets
 * servlet context attributes on it. deploy reads that attribute back, so onStarting must run
 * before deploy; deploy then adds the context to the servlet container and registers the web
 * application name. undeploy removes the context and unregisters the name only if deploy recorded
 * a personality identifier.
 */
package com.velrerix.server.web.core;

import com.velrerix.server.deployer.core.DeploymentArtefact;
import com.velrerix.server.deployer.core.DeploymentContext;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ZeroModulePersonality;
import com.velrerix.server.kernel.core.BundleStarter;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.BundleManifest.ImportPackageHeader;
import com.velrerix.server.osgi.manifest.BundleManifest.ImportPackageHeader.PackageImport;
import com.velrerix.server.osgi.manifest.BundleManifestFactory;
import com.velrerix.server.serviceability.ffdc.NonNull;
import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.EntryExitTraceLevel;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;
import com.velrerix.server.servlet.core.DeployedWebApplicationNamesRegistry;
import com.velrerix.server.servlet.core.DynamicContext;
import com.velrerix.server.servlet.core.ServletContainer;
import com.velrerix.server.web.core.internal.ApplicationContextRetrievingAndPublishingCallback;
import com.velrerix.server.web.core.internal.webxml.WebXmlBuilder;
import com.velrerix.server.web.dm.ServerOsgiBundleXmlWebApplicationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.Conventions;
import org.springframework.osgi.util.OsgiStringUtils;
import org.springframework.util.StringUtils;

/**
 * Web module deployer {@link com.velrerix.server.deployer.core.ModulePersonality}.
 * <p/>
 * Transforms web modules into WAR layout under <code>MODULE-INF</code>, creates a servlet context for the module
 * when it is starting and adds it to the servlet container on deploy.
 */
public class WebModulePersonality extends ZeroModulePersonality {

    /** ServletContext attribute holding the web application ID */
    public static final String WEB_APPLICATION_ID_ATTRIBUTE = "SpringSource-Web-Application-ID";

    /**
     * Key under which onStarting stores the module's DynamicContext in module data and deploy
     * reads it back; Spring's Conventions qualifies the name "dynamicContext" with this class's
     * name.
     */
    public static final String DYNAMIC_CONTEXT_ATTRIBUTE =
        Conventions.getQualifiedAttributeName(WebModulePersonality.class, "dynamicContext");

    /**
     * The bundle root entry of Bundle-ClassPath; getBundleClassPathUpdatedWithWarLocations always
     * puts it first.
     */
    private static final String ROOT_PATH = ".";
    private static final String BUNDLE_PATH_SEPARATOR = "/";
    private static final String JAR_EXTENSION = ".jar";

    /**
     * Each relative path is paired with a leading-slash form: the slash form looks up artefact
     * entries, the relative form is written into Bundle-ClassPath.
     */
    private static final String WEB_INF_PATH = "WEB-INF";
    private static final String WEB_INF_ABSOLUTE_PATH = BUNDLE_PATH_SEPARATOR + WEB_INF_PATH;

    private static final String WEB_INF_CLASSES_PATH = "WEB-INF/classes";
    private static final String WEB_INF_CLASSES_ABSOLUTE_PATH = BUNDLE_PATH_SEPARATOR + WEB_INF_CLASSES_PATH;

    private static final String WEB_INF_LIB_PATH = "WEB-INF/lib";
    private static final String WEB_INF_LIB_ABSOLUTE_PATH = BUNDLE_PATH_SEPARATOR + WEB_INF_LIB_PATH;

    private static final String MODULE_INF_PATH = "MODULE-INF";
    private static final String MODULE_INF_ABSOLUTE_PATH = BUNDLE_PATH_SEPARATOR + MODULE_INF_PATH;

    private static final Tracer TRACER = TracerFactory.createTracer(WebModulePersonality.class);

    protected final BundleManifestFactory bundleManifestFactory;

    private final ServletContainer servletContainer;

    private final DeploymentContext deploymentContext;

    private final WebXmlBuilder webXmlBuilder;

    /**
     * Stays null until deploy has added the context; undeploy treats null as nothing to remove.
     */
    private String personalityIdentifier;

    private final ApplicationContextRetrievingAndPublishingCallback applicationContextRetrievingAndPublishingCallback;

    private final DeployedWebApplicationNamesRegistry deployedWebApplicationNamesRegistry;

    public static final String PERSONALITY = "Web";

    /**
     * Create a new WebModulePersonality for the specified module.
     * 
     * @param bundleManifestFactory The BundleManifestFactory used to load bundle manifests.
     * @param servletContainer The ServletContainer used to manage DynamicContexts.
     * @param module the module.
     * @param deployedWebApplicationNamesRegistry A DeployedWebApplicationNamesRegistry that can be used to register or
     *        unregister web application names.
     * @param deploymentContext A DeploymentContext containing information regarding the deployment.
     * @param bundleStarter A BundleStarter that can be used to start, stop or restart a Bundle.
     */
    public WebModulePersonality(@NonNull BundleManifestFactory bundleManifestFactory,
        @NonNull ServletContainer servletContainer, @NonNull Module module,
        @NonNull DeployedWebApplicationNamesRegistry deployedWebApplicationNamesRegistry,
        @NonNull DeploymentContext deploymentContext, @NonNull BundleStarter bundleStarter) {

        // Each instance gets its own WebXmlBuilder and callback; the callback wraps the given
        // BundleStarter.
        super(module);
        this.bundleManifestFactory = bundleManifestFactory;
        this.servletContainer = servletContainer;
        this.deployedWebApplicationNamesRegistry = deployedWebApplicationNamesRegistry;
        this.deploymentContext = deploymentContext;
        this.webXmlBuilder = new WebXmlBuilder();
        this.applicationContextRetrievingAndPublishingCallback =
            new ApplicationContextRetrievingAndPublishingCallback(bundleStarter);
    }

    /**
     * For web bundles, the default context path is the bundle filename, without an extension. If no filename
     * extension is found the full filename is used.
     */
    protected String getDefaultContextPath() {
        // Example: "shop.war" gives "shop", "a.b.war" gives "a.b" (only the last extension is cut)
        // and "shop" is returned unchanged.
        String filename = getModuleData().getFilename();

        if (filename.lastIndexOf(".") == -1) {
            return filename;
        }

        return filename.substring(0, filename.lastIndexOf("."));
    }

    protected String getContextPathFromBundleManifest() {
        // OSGi header dictionaries return null for an absent header, which getContextPath treats
        // as no value.
        return (String) module.getBundle().getHeaders().get("Web-ContextPath");
    }

    protected String getContextPath() {

        String contextPath = getContextPathFromBundleManifest();
        // A missing, empty or whitespace-only header falls back to the filename-based path.
        if (!StringUtils.hasText(contextPath)) {
            contextPath = getDefaultContextPath();
        }
        // Ensures one leading slash: "shop" becomes "/shop", while "/shop" is kept as it is.
        if (!contextPath.startsWith(BUNDLE_PATH_SEPARATOR)) {
            contextPath = BUNDLE_PATH_SEPARATOR + contextPath;
        }
        return contextPath;
    }

    protected String getWebApplicationId() {
        // Joins symbolic name and version with a hyphen, for example "app" and "1.0" give
        // "app-1.0".
        return this.deploymentContext.getApplicationSymbolicName() + "-"
            + this.deploymentContext.getApplicationVersion();
    }

    /**
     * Resolves the web root as the MODULE-INF entry under the module file; it fails unless
     * MODULE-INF exists, which transformWebModuleIntoWarFormat ensures during transform.
     */
    protected File getWebRoot() throws DeploymentException {

        DeploymentArtefact.Entry moduleInfEntry = getModuleData().getEntry(MODULE_INF_ABSOLUTE_PATH);

        if (!moduleInfEntry.exists()) {
            TRACER.traceError("Web module [%s] uses invalid format: '%s' path must exist.", new Object[] {
                getModuleData().getFile(), MODULE_INF_ABSOLUTE_PATH });
            throw new DeploymentException("Web module [" + getModuleData().getFile() + "] uses invalid format: '"
                + MODULE_INF_ABSOLUTE_PATH + "' path must exist.");
        }

        return new File(getModuleData().getFile(), moduleInfEntry.getFilename());
    }

    /**
     * Order matters: MODULE-INF must exist before the manifest step, because the Bundle-ClassPath
     * rebuild only adds MODULE-INF locations when that entry exists.
     */
    public void transform() throws DeploymentException {
        transformWebModuleIntoWarFormat();
        generateWebXmlForWebModule();
        transformBundleManifest();
    }

    protected void transformWebModuleIntoWarFormat() throws DeploymentException {
        DeploymentArtefact.Entry moduleInf = getModuleData().getEntry(MODULE_INF_ABSOLUTE_PATH);
        // Without MODULE-INF, a top-level WEB-INF is rejected; otherwise an empty MODULE-INF
        // directory is created so the module still has a web root.
        if (!moduleInf.exists()) {
            if (getModuleData().getEntry(WEB_INF_ABSOLUTE_PATH).exists()) {
                // reject invalid web modules
                TRACER.traceError("Web module [%s] uses invalid format: '%s' must reside under '%s'.", new Object[] {
                    getModuleData().getFile(), WEB_INF_PATH, MODULE_INF_ABSOLUTE_PATH });
                throw new DeploymentException("Web module [" + getModuleData().getFile() + "] uses invalid format: '"
                    + WEB_INF_PATH + "' must reside under '" + MODULE_INF_ABSOLUTE_PATH + "'.");
            }

            // The artefact is reached through its root entry to create the directory.
            DeploymentArtefact deploymentArtefact = getModuleData().getEntry(BUNDLE_PATH_SEPARATOR).getDeploymentArtefact();
            deploymentArtefact.createDirectoryEntry(MODULE_INF_ABSOLUTE_PATH);
        }
    }

    protected void generateWebXmlForWebModule() {
        this.webXmlBuilder.generateWebXml(super.module);
    }

    @EntryExitTraceLevel(Level.DEBUG)
    protected boolean isAlreadyImported(List<PackageImport> imports, String packageName) {
        // Matches exact package names across every import, including imports that list several
        // packages; import attributes are not compared.
        for (PackageImport packageImport : imports) {
            if (packageImport.getPackageNames().contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    @EntryExitTraceLevel(Level.DEBUG)
    protected void addImportsForDependencies(List<PackageImport> imports, String[] dependencyPackages) {
        // Each missing package gets its own new import holding just that name; because imports
        // grows as it goes, a name repeated in dependencyPackages is added only once.
        for (String packageName : dependencyPackages) {
            if (!isAlreadyImported(imports, packageName)) {
                PackageImport packageImport = bundleManifestFactory.createPackageImport();
                packageImport.getPackageNames().add(packageName);
                imports.add(packageImport);
            }
        }
    }

    protected final void transformBundleManifest() throws DeploymentException {
        BundleManifest bundleManifest = getModuleData().getBundleManifest();

        List<PackageImport> packageImports = null;
        ImportPackageHeader importPackageHeader = bundleManifest.getImportPackageHeader();
        // With no Import-Package header, one is built from a new empty list and set on the
        // manifest; otherwise the existing header's imports are used.
        if (importPackageHeader == null) {
            packageImports = new ArrayList<PackageImport>(1);
            importPackageHeader = bundleManifestFactory.createImportPackageHeader(packageImports);
            bundleManifest.setImportPackageHeader(importPackageHeader);
        }
        else {
            packageImports = importPackageHeader.getPackageImports();
        }

        // Container imports go first, then personality imports; the two hooks are overridable
        // while this method is final.
        addContainerSpecificPackageImports(packageImports);
        addPersonalitySpecificPackageImports(packageImports);

        // The manifest's Bundle-ClassPath is replaced by the rebuilt list.
        bundleManifest.setBundleClassPath(getBundleClassPathUpdatedWithWarLocations(bundleManifest.getBundleClassPath()));
    }

    protected void addContainerSpecificPackageImports(List<PackageImport> imports) {
        // The package names come from the servlet container, which knows which of its dependencies
        // expose types to applications.
        addImportsForDependencies(imports, servletContainer.getPackageNamesOfDependenciesThatContainApplicationExposedTypes());
    }

    protected void addPersonalitySpecificPackageImports(List<PackageImport> imports) {
        addImportsForDependencies(imports,
            new String[] { "com.velrerix.server.web.dm", "org.springframework.web.servlet" });
    }

    /**
     * Example: with MODULE-INF holding WEB-INF/classes, an empty WEB-INF/lib and an initial path
     * [".", "lib/x.jar"], the result is [".", "MODULE-INF", "MODULE-INF/WEB-INF/classes",
     * "lib/x.jar"].
     */
    private List<String> getBundleClassPathUpdatedWithWarLocations(List<String> initialBundleClassPath)
        throws DeploymentException {
        List<String> bundleClassPath = new ArrayList<String>(2); // 2 as there will most likely be TWO additions - the
        // MODULE-INF folder and the WEB-INF/classes folder.
        // add the jar root
        bundleClassPath.add(ROOT_PATH); // relative route

        // Both prefixes stay empty when MODULE-INF is missing, so classes and lib are then looked
        // up at the top level.
        String classPathPrefix = "";
        String absoluteClassPathPrefix = "";
        // Should have a MODULE-INF folder
        DeploymentArtefact.Entry entry = getModuleData().getEntry(MODULE_INF_ABSOLUTE_PATH);
        if (entry.exists()) {
            bundleClassPath.add(MODULE_INF_PATH);
            classPathPrefix = MODULE_INF_PATH + BUNDLE_PATH_SEPARATOR;
            absoluteClassPathPrefix = MODULE_INF_ABSOLUTE_PATH;
        }
        // do we have a classes dir ?
        if (getModuleData().getEntry(absoluteClassPathPrefix + WEB_INF_CLASSES_ABSOLUTE_PATH).exists()) {
            bundleClassPath.add(classPathPrefix + WEB_INF_CLASSES_PATH);
        }

        DeploymentArtefact.Entry webinflib = getModuleData().getEntry(absoluteClassPathPrefix + WEB_INF_LIB_ABSOLUTE_PATH);
        if (webinflib.exists()) {
            // loop through and add each jar
            for (DeploymentArtefact.Entry jarEntry : webinflib.getDeploymentArtefact().getContents()) {
                // add the jar location - need all jars in path, e.g /WEB-INF/lib/jar.jar
                String entryName = jarEntry.getName();
                // The extension check ignores case, so "A.JAR" is added too; each name is appended
                // directly after the lib path.
                if (entryName.toLowerCase().endsWith(JAR_EXTENSION)) {
                    bundleClassPath.add(classPathPrefix + WEB_INF_LIB_PATH + entryName);
                }
            }

        }
        // add all previous existing/required entries to the end
        if (initialBundleClassPath != null && initialBundleClassPath.size() > 0) {
            // check whether we have a . in the path still - if so, remove it, as it will be added.
            if (initialBundleClassPath.get(0).equals(ROOT_PATH)) {
                // Only a leading "." is removed from the passed list, since the root was already
                // added first; a "." elsewhere is kept.
                initialBundleClassPath.remove(0);
            }

            bundleClassPath.addAll(initialBundleClassPath);
        }
        return bundleClassPath;
    }

    /**
     * Creates the servlet context for the module and exposes the module's BundleContext and the web application ID
     * as ServletContext attributes.
     */
    @Override
    public void onStarting() throws DeploymentException {
        // The superclass step runs before the context is created.
        super.onStarting();

        // module is about to start its context; a module deployed on its own (a WAR) is its own context
        Module contextModule = this.module.getContext() == null ? this.module : this.module.getContext();
        // A module without an enclosing context uses its own bundle, so createContext then
        // receives the same bundle twice.
        DynamicContext context =
            servletContainer.createContext(getContextPath(), getWebRoot(), contextModule.getBundle(),
                this.module.getBundle());

        // deploy reads the context back from this attribute.
        this.module.getModuleData().setAttribute(DYNAMIC_CONTEXT_ATTRIBUTE, context);

        TRACER.traceDebug("Setting BundleContext as ServletContext attribute '%s' for web bundle '%s'.",
            new Object[] { ServerOsgiBundleXmlWebApplicationContext.BUNDLE_CONTEXT_ATTRIBUTE,
                OsgiStringUtils.nullSafeSymbolicName(this.module.getBundle()) });

        // Exposes the bundle's BundleContext under the key defined by
        // ServerOsgiBundleXmlWebApplicationContext.
        context.getServletContext().setAttribute(
            ServerOsgiBundleXmlWebApplicationContext.BUNDLE_CONTEXT_ATTRIBUTE,
            this.module.getBundle().getBundleContext());

        // Set the web application ID
        context.getServletContext().setAttribute(WEB_APPLICATION_ID_ATTRIBUTE, this.getWebApplicationId());
    }

    @Override
    public void deploy() throws DeploymentException {
        super.deploy();
        // The context is the one stored by onStarting.
        DynamicContext context = (DynamicContext) module.getModuleData().getAttribute(DYNAMIC_CONTEXT_ATTRIBUTE);
        // The callback sees the context before the servlet container adds it.
        applicationContextRetrievingAndPublishingCallback.preContextDeployment(module, context);
        // A false result becomes a DeploymentException; personalityIdentifier then stays null, so
        // a later undeploy does nothing.
        if (!servletContainer.addContext(context, this.module.getBundle())) {
            throw new DeploymentException("Failed to start web application [" + context.getPath()
                + "] for web bundle [" + getModuleData().getFile() + "].");
        }
        // Set only after the container accepted the context; the path is worked out again from
        // manifest or filename on each call.
        this.personalityIdentifier = this.getContextPath();
        this.deployedWebApplicationNamesRegistry.registerWebApplication(this.getContextPath(), this.getWebApplicationId());
    }

    @Override
    public void start() throws DeploymentException {
        // Only delegates; web-specific work happens in onStarting and deploy.
        super.start();
    }

    @Override
    public void stop() throws DeploymentException {
        // Only delegates; context removal happens in undeploy.
        super.stop();
    }

    @Override
    public void undeploy() throws DeploymentException {
        // A module that failed before its context was added (or before it had a bundle) has nothing to remove.
        if (this.personalityIdentifier == null) {
            // Also skips the superclass undeploy.
            return;
        }
        // The finally block unregisters the name even when super.undeploy or removeContext throws;
        // the exception still propagates.
        try {
            super.undeploy();
            servletContainer.removeContext(getContextPath());
        }
        finally {
            this.deployedWebApplicationNamesRegistry.unregisterWebApplication(this.getContextPath());
        }
    }

    public String getPersonality() {
        // Always the constant "Web".
        return PERSONALITY;
    }

    public String getPersonalityIdentifier() {
        // Null until deploy succeeds, then the context path, for example "/shop".
        return this.personalityIdentifier;
    }

}
