package com.velrerix.server.ide.ec2.internal.core;

import com.velrerix.server.ide.ec2.core.Activator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.wst.server.core.internal.Module;
import org.eclipse.wst.server.core.internal.ModuleFile;
import org.eclipse.wst.server.core.internal.ModuleFolder;
import org.eclipse.wst.server.core.internal.Runtime;
import org.eclipse.wst.server.core.internal.Server;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** Plays Eclipse's part: the platform starting the plug-in, the workspace's project, and the server framework. */
public final class Ide {

    /** An object of the interface answering the named methods with the values (a Function gets the arguments), any other with null, false or 0. */
    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, Object... answers) {
        Map<String, Object> byName = new HashMap<String, Object>();
        for (int i = 0; i < answers.length; i += 2) {
            byName.put((String) answers[i], answers[i + 1]);
        }
        return type.cast(Proxy.newProxyInstance(Ide.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            Object answer = byName.get(m.getName());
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
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }));
    }

    /** The platform starts the plug-in from its bundle: here the build's classes folder, holding the agent jar. */
    public static void startPlugin() throws Exception {
        File root = new File(Activator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Bundle bundle = stub(Bundle.class, "getEntry", (Function<Object[], Object>) args -> {
            File entry = new File(root, (String) args[0]);
            try {
                return entry.exists() ? entry.toURI().toURL() : null;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        new Activator().start(stub(BundleContext.class, "getBundle", bundle));
    }

    /** A Java bundle project with the web facet, its manifest and one page, as the user made it. */
    public static Module bundleProject(File dir) throws IOException {
        write(new File(dir, ".settings/org.eclipse.wst.common.project.facet.core.xml"),
                "<faceted-project><installed facet=\"com.velrerix.server.bundle\" version=\"1.0\"/><installed facet=\"jst.web\" version=\"2.5\"/></faceted-project>");
        write(new File(dir, "src/META-INF/MANIFEST.MF"),
                "Manifest-Version: 1.0\nBundle-SymbolicName: com.example.greeter\nBundle-Version: 1.0.0\nWeb-ContextPath: greeter\n");
        write(new File(dir, "src/index.html"), "<html>Hello</html>");
        IProject[] project = new IProject[1];
        IJavaProject javaProject = stub(IJavaProject.class, "getProject", (Function<Object[], Object>) args -> project[0]);
        project[0] = stub(IProject.class, "getName", "greeter", "getLocation", new Path(dir.getPath()), "hasNature", true, "getAdapter", javaProject);
        return new Module("greeter.module", "greeter", project[0]);
    }

    /** The framework's runtime at the folder, and a server of the given size on it holding the module with its files. */
    public static Server cluster(File runtimeDir, int size, Module module, ElasticClusterServerBehaviour behaviour) {
        Runtime runtime = new Runtime(ElasticServerVersionHelper.SERVER_10, new Path(runtimeDir.getPath()), new ElasticServerRuntime());
        Server server = new Server("cluster", runtime, new ElasticClusterServer(), behaviour);
        server.setAttribute("clusterSize", String.valueOf(size));
        File src = new File(module.getProject().getLocation().toFile(), "src");
        server.addModule(module,
                new ModuleFolder("META-INF", Path.EMPTY, new ModuleFile(new File(src, "META-INF/MANIFEST.MF"), "MANIFEST.MF", new Path("META-INF"))),
                new ModuleFile(new File(src, "index.html"), "index.html", Path.EMPTY));
        return server;
    }

    public static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }
}
