package com.velrerix.server.web.core;

import com.velrerix.server.deployer.core.DeploymentArtefact;
import com.velrerix.server.deployer.core.DeploymentContext;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.FatalDeploymentException;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.kernel.core.BundleStarter;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.BundleManifestFactory;
import com.velrerix.server.serviceability.ffdc.NonNull;
import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.EntryExitTraceLevel;
import com.velrerix.server.servlet.core.DeployedWebApplicationNamesRegistry;
import com.velrerix.server.servlet.core.ServletContainer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Deploys a WAR module: the context path comes from the file name, the web root is the module
 * file, and the manifest imports the system bundle's exports.
 */
public class WarModulePersonality extends WebModulePersonality {

    public static final String PERSONALITY = "WAR";

    private static final String WEB_INF_LIB_PATH = "/WEB-INF/lib/";

    private static final String WEB_INF_CLASSES_PATH = "/WEB-INF/classes/";

    private static final String WAR_EXTENSION = ".war";

    private final OsgiFramework osgi;

    public WarModulePersonality(@NonNull final OsgiFramework osgi, @NonNull final BundleManifestFactory bundleManifestFactory,
                                @NonNull final ServletContainer servletContainer, @NonNull final Module module,
                                @NonNull final DeployedWebApplicationNamesRegistry deployedWebApplicationNamesRegistry,
                                @NonNull final DeploymentContext context, @NonNull final BundleStarter bundleStarter) {
        super(bundleManifestFactory, servletContainer, module, deployedWebApplicationNamesRegistry, context, bundleStarter);
        this.osgi = osgi;
    }

    @Override
    protected String getDefaultContextPath() {
        // Assumes the file name ends in ".war": the last four characters are always dropped, so
        // "shop.war" gives "shop".
        final String filename = getModuleData().getFilename();
        return filename.substring(0, filename.length() - WAR_EXTENSION.length());
    }

    @Override
    public String getPersonality() {
        return PERSONALITY;
    }

    @Override
    public void transform() throws DeploymentException {
        transformBundleManifest();
    }

    @Override
    protected void addPersonalitySpecificPackageImports(List<BundleManifest.ImportPackageHeader.PackageImport> imports) {
        // This import is added explicitly, so the com.velrerix exclusion applied to system
        // bundle exports does not remove it.
        addImportsForDependencies(imports, new String[] {"com.velrerix.server.web.dm"});
        addImportsForSystemBundleExports(imports);
    }

    protected void addImportsForSystemBundleExports(List<BundleManifest.ImportPackageHeader.PackageImport> imports) {
        BundleContext bundleContext = this.osgi.getBundleContext();
        ServiceReference packageAdminRef = bundleContext.getServiceReference(PackageAdmin.class.getName());
        Set<String> selfProvidedPackages = getSelfProvidedPackages();

        Set<ExportedPackage> filteredExports = new HashSet<ExportedPackage>();

        for (ExportedPackage systemExport : ((PackageAdmin) bundleContext.getService(packageAdminRef))
                .getExportedPackages(bundleContext.getBundle())) {
            String packageName = systemExport.getName();

            // Packages under org.eclipse or com.velrerix, and packages the WAR itself
            // contains, are never imported from the system bundle.
            if (!isExcludedSystemBundleExport(selfProvidedPackages, packageName)) {
                // A package name already in the import list is not added a second time.
                if (!isAlreadyImported(imports, packageName)) {
                    // Across several exports of one package name only the lowest version is kept:
                    // an earlier lower one survives, otherwise this export replaces it, including
                    // on an equal version.
                    Set<ExportedPackage> packagesToRemove = new HashSet<ExportedPackage>();
                    ExportedPackage packageToKeep = null;

                    for (ExportedPackage filteredExport : filteredExports) {
                        if (filteredExport.getName().equals(packageName)) {
                            packagesToRemove.add(filteredExport);

                            if (filteredExport.getVersion().compareTo(systemExport.getVersion()) < 0) {
                                packageToKeep = filteredExport;
                            }
                        }
                    }

                    if (packageToKeep == null) {
                        packageToKeep = systemExport;
                    }

                    filteredExports.removeAll(packagesToRemove);
                    filteredExports.add(packageToKeep);
                }
            }
        }

        // Releases the PackageAdmin service obtained from getService above once the exports have
        // been read.
        bundleContext.ungetService(packageAdminRef);

        // Each kept export becomes one import of a single package name.
        for (ExportedPackage systemExport : filteredExports) {
            String packageName = systemExport.getName();
            BundleManifest.ImportPackageHeader.PackageImport systemPackageImport = this.bundleManifestFactory.createPackageImport();
            systemPackageImport.getPackageNames().add(packageName);
            // Pin the import to exactly the exported version
            systemPackageImport.getAttributes().put("version", constructStrictVersionRange(systemExport));

            imports.add(systemPackageImport);
        }
    }

    @Override
    protected File getWebRoot() {
        return getModuleData().getFile();
    }

    private String constructStrictVersionRange(ExportedPackage systemExport) {
        StringBuffer versionRange = new StringBuffer(32).append("[");

        String version = systemExport.getVersion().toString();
        // Trim trailing .0 segments
        while (version.endsWith(".0")) {
            version = version.substring(0, version.length() - 2);
        }

        // Yields an exact range such as "[1.2,1.2]" for 1.2.0 or "[2,2]" for 2.0.0, so the import
        // matches only that version.
        versionRange.append(version).append(",").append(version).append("]");

        return versionRange.toString();
    }

    private boolean isExcludedSystemBundleExport(Set<String> selfProvidedPackages, String packageName) {
        return packageName.startsWith("org.eclipse") || packageName.startsWith("com.velrerix")
            || selfProvidedPackages.contains(packageName);
    }

    private Set<String> getSelfProvidedPackages() {
        Set<String> packages = new HashSet<String>();
        getPackagesFromLib(packages);
        getPackagesFromClasses(packages);
        return packages;
    }

    private void getPackagesFromLib(Set<String> packages) {
        if (module != null) {
            DeploymentArtefact.Entry libEntry = module.getModuleData().getEntry(WEB_INF_LIB_PATH);
            List<DeploymentArtefact.Entry> libJars = getLibJars(libEntry);

            for (DeploymentArtefact.Entry libJar : libJars) {
                // Only directory entries in each jar count, so a jar holding class files without
                // directory entries adds no package names.
                try (JarInputStream jarStream = new JarInputStream(libJar.getInputStream())) {
                    JarEntry entry;
                    while ((entry = jarStream.getNextJarEntry()) != null) {
                        if (entry.isDirectory()) {
                            packages.add(getPackageName(entry.getName(), ""));
                        }
                    }
                } catch (IOException ioe) {
                    // An unreadable library jar aborts the whole deployment rather than skipping
                    // that jar.
                    throw new FatalDeploymentException("Unable to deploy module " + module.getModuleData().getFilename(), ioe);
                }
            }
        }
    }

    private List<DeploymentArtefact.Entry> getLibJars(DeploymentArtefact.Entry libPath) {
        List<DeploymentArtefact.Entry> jars = new ArrayList<DeploymentArtefact.Entry>();

        for (DeploymentArtefact.Entry entry : libPath.children()) {
            if (entry.getName().endsWith(".jar")) {
                jars.add(entry);
            }
        }

        return jars;
    }

    private void getPackagesFromClasses(Set<String> packages) {
        if (module != null) {
            DeploymentArtefact.Entry classesEntry = module.getModuleData().getEntry(WEB_INF_CLASSES_PATH);
            getChildPackages(packages, classesEntry);
        }
    }

    @EntryExitTraceLevel(Level.DEBUG)
    private void getChildPackages(Set<String> packages, DeploymentArtefact.Entry entry) {
        if (entry.isDirectory()) {
            packages.add(getPackageName(entry.getName(), WEB_INF_CLASSES_PATH));
            // Recurses through every nested directory, so each subdirectory adds its own package
            // name.
            for (DeploymentArtefact.Entry child : entry.children()) {
                getChildPackages(packages, child);
            }
        }
    }

    @EntryExitTraceLevel(Level.DEBUG)
    private String getPackageName(String path, String prefix) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // Removes every occurrence of the prefix, not only a leading one; with prefix "" a path
        // like "com/foo/" becomes "com.foo".
        return path.replace(prefix, "").replace('/', '.');
    }
}
