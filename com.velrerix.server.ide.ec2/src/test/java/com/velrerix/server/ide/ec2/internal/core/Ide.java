package com.velrerix.server.ide.ec2.internal.core;

import com.velrerix.server.ide.ec2.core.Activator;
import com.velrerix.server.ide.runtime.core.ServerCorePlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Module;
import org.eclipse.wst.server.core.internal.ModuleFile;
import org.eclipse.wst.server.core.internal.ModuleFolder;
import org.eclipse.wst.server.core.internal.Runtime;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** Plays Eclipse's part: the platform starting the plug-ins, the workspace's projects, and the server framework. */
public final class Ide {

    /** An object of the interface answering the named methods with the values (a Function gets the arguments), any other with null, false or 0. */
    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, Object... answers) {
        // Answers come in pairs of method name then value, so an odd count fails on the last name.
        // A repeated name keeps its later value, and one answer serves every overload of that
        // name.
        Map<String, Object> byName = new HashMap<String, Object>();
        for (int i = 0; i < answers.length; i += 2) {
            byName.put((String) answers[i], answers[i + 1]);
        }
        return type.cast(Proxy.newProxyInstance(Ide.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            Object answer = byName.get(m.getName());
            // A Function is applied to the call's arguments rather than returned. The arguments
            // array is null for a method that takes none.
            if (answer instanceof Function) {
                return ((Function<Object[], Object>) answer).apply(args);
            } else if (answer != null) {
                return answer;
            } else if (m.getName().equals("equals")) {
                return proxy == args[0];
            } else if (m.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            Class<?> r = m.getReturnType();
            // The one element of a fresh primitive array is that type's default (0, false, '\0'),
            // so primitive methods never return null and fail on unboxing. Void and reference
            // types get null.
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }));
    }

    /**
     * The platform starts the plug-ins from their bundles, the build's classes folder or jar: the adapter's holds the
     * agent jar, the runtime's the connector jar. An entry of a jar is extracted to a file, as the platform does.
     */
    public static void startPlugin() throws Exception {
        for (Plugin plugin : new Plugin[] { new Activator(), new ServerCorePlugin() }) {
            // This is the folder or jar the plug-in's class was loaded from.
            File root = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            File extracted = Files.createTempDirectory("plugin").toFile();
            Bundle bundle = stub(Bundle.class, "getEntry", (Function<Object[], Object>) args -> {
                // From a jar, entries go to a fresh temporary folder for each plug-in. From a
                // folder, the file is used where it lies.
                File entry = new File(root.isFile() ? extracted : root, (String) args[0]);
                try {
                    if (root.isFile()) {
                        try (JarFile jar = new JarFile(root)) {
                            ZipEntry zipEntry = jar.getEntry((String) args[0]);
                            // Each entry is copied only once, so a later lookup of the same path
                            // reuses the file instead of failing because it already exists.
                            if (zipEntry != null && !entry.exists()) {
                                try (InputStream in = jar.getInputStream(zipEntry)) {
                                    Files.copy(in, entry.toPath());
                                }
                            }
                        }
                    }
                    // An absent entry gives null, as Bundle.getEntry does.
                    return entry.exists() ? entry.toURI().toURL() : null;
                } catch (IOException e) {
                    // The Function cannot throw a checked exception, so the IOException is
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            });
            // The plug-ins start in array order, the adapter's Activator before ServerCorePlugin.
            plugin.start(stub(BundleContext.class, "getBundle", bundle));
        }
    }

    /** A Java project in the folder with the facets and, unless null, the manifest headers, as the user made it. */
    public static IProject project(File dir, String manifest, String... facets) throws IOException {
        // Every facet is installed at version 1.0.
        StringBuilder installed = new StringBuilder("<faceted-project>");
        for (String facet : facets) {
            installed.append("<installed facet=\"").append(facet).append("\" version=\"1.0\"/>");
        }
        write(new File(dir, ".settings/org.eclipse.wst.common.project.facet.core.xml"), installed + "</faceted-project>");
        if (manifest != null) {
            write(new File(dir, "src/META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\n" + manifest);
        }
        // The one-element holder lets the Java project's getProject answer with the IProject made
        // after it. It is filled before any call can reach it.
        IProject[] project = new IProject[1];
        IJavaProject javaProject = stub(IJavaProject.class, "getProject", (Function<Object[], Object>) args -> project[0],
                "getOutputLocation", new Path("/" + dir.getName() + "/bin"), "getResolvedClasspath", new IClasspathEntry[0]);
        // hasNature is true for every nature, and getAdapter returns the Java project whatever
        // type is asked for.
        project[0] = stub(IProject.class, "getName", dir.getName(), "getLocation", new Path(dir.getPath()), "hasNature", true, "getAdapter", javaProject);
        return project[0];
    }

    /** The framework's module of the project, with its children: its resources are the files under the project's src folder. */
    public static Module module(String type, IProject project, IModule... children) {
        return new Module(project.getName() + ".module", project.getName(), type, project, new ModuleDelegate() {
            public IModule[] getChildModules() {
                return children;
            }

            public IModuleResource[] members() {
                // Resource paths are relative to src, so src/pages/a.html has the path "pages".
                return Ide.members(project, project.getLocation().append("src").toFile(), Path.EMPTY);
            }
        });
    }

    private static IModuleResource[] members(IProject project, File dir, IPath path) {
        List<IModuleResource> members = new ArrayList<IModuleResource>();
        // The src folder must exist, since listFiles gives null for a missing folder.
        File[] files = dir.listFiles();
        // Sorting by name gives the same member order, and so the same publish order, on every
        // file system.
        Arrays.sort(files);
        for (File file : files) {
            // A folder's own path is its parent's path, and its children get the folder's name
            // appended.
            members.add(file.isDirectory() ? new ModuleFolder(file.getName(), path, members(project, file, path.append(file.getName())))
                    : new ModuleFile(file(project, file), file.getName(), path));
        }
        return members.toArray(new IModuleResource[members.size()]);
    }

    /** The workspace's file in the project. */
    public static IFile file(IProject project, File file) {
        return stub(IFile.class, "getProject", project, "getLocation", new Path(file.getPath()));
    }

    /** A bundle project with the web facet, its manifest and one page, as the user made it. */
    public static Module bundleProject(File dir) throws IOException {
        IProject project = project(dir, "Bundle-SymbolicName: com.example.greeter\nBundle-Version: 1.0.0\nWeb-ContextPath: greeter\n",
                "com.velrerix.server.bundle", "jst.web");
        write(new File(dir, "src/index.html"), "<html>Hello</html>");
        return module("bundle", project);
    }

    /** The framework's runtime at the folder, and a server of the given size on it holding the modules. */
    public static Server cluster(File runtimeDir, int size, ElasticClusterServerBehaviour behaviour, IModule... modules) {
        Runtime runtime = new Runtime(ElasticServerVersionHelper.SERVER_10, new Path(runtimeDir.getPath()), new ElasticServerRuntime());
        Server server = new Server("cluster", runtime, new ElasticClusterServer(), behaviour);
        server.setAttribute("clusterSize", String.valueOf(size));
        for (IModule module : modules) {
            server.addModule(module);
        }
        return server;
    }

    /** The user starts the server: the framework launches its launch configuration, and the cluster answers the ping. */
    public static void launch(Server server, ILaunch launch) throws Exception {
        new ElasticClusterLaunchConfigurationDelegate().launch(stub(ILaunchConfiguration.class, "getAttribute", server.getName()), "run", launch, null);
        // This waits at most 100 × 100 ms = 10 s. It returns without failing if the server never
        // starts, leaving that to the caller's assertions.
        for (int i = 0; i < 100 && server.getServerState() != IServer.STATE_STARTED; i++) {
            Thread.sleep(100);
        }
    }

    public static void write(File file, String content) throws IOException {
        // Missing parent folders are created, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }
}
