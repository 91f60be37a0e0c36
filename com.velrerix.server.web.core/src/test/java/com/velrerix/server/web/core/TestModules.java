package com.velrerix.server.web.core;

import com.velrerix.server.deployer.core.DeploymentArtefact;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.internal.ExplodedDirectoryDeploymentArtefact;
import com.velrerix.server.osgi.manifest.BundleManifest;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-ins the personality tests share: module data over an exploded module, and interfaces answering by method name.
 */
final class TestModules {

    /** The data of a module exploded in <code>file</code>, keeping its attributes in <code>attributes</code>. */
    static Module.ModuleData moduleData(final String filename, final File file, final BundleManifest manifest, final Map<String, Object> attributes) {
        // Backed by the given file, manifest and map, with no copies. getEntry builds a new
        // exploded artefact on every call.
        return new Module.ModuleData() {

            public String getFilename() {
                return filename;
            }

            public File getFile() {
                return file;
            }

            public DeploymentArtefact.Entry getEntry(String path) {
                return new ExplodedDirectoryDeploymentArtefact(file.toURI()).getEntry(path);
            }

            public BundleManifest getBundleManifest() {
                return manifest;
            }

            // Writes go into the caller's map, so a test can read what the code under test stored.
            public void setAttribute(String name, Object value) {
                attributes.put(name, value);
            }

            public Object getAttribute(String name) {
                return attributes.get(name);
            }
        };
    }

    /** An instance of the interface answering the named methods with the given values, others with null, false or 0 (equal only to itself). */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Object... answers) {
        // Answers alternate method name and value. An odd count throws
        // ArrayIndexOutOfBoundsException. Overloads share one answer, because the key is the name
        // alone.
        final Map<String, Object> byName = new HashMap<String, Object>();
        for (int i = 0; i < answers.length; i += 2) {
            byName.put((String) answers[i], answers[i + 1]);
        }
        // Only boolean and long get a zero default. Any other unanswered primitive return gives
        // null, which the proxy turns into a NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
            method.getName().equals("hashCode") ? System.identityHashCode(proxy) : method.getName().equals("equals") ? proxy == args[0]
                : byName.containsKey(method.getName()) ? byName.get(method.getName()) : method.getReturnType() == boolean.class ? Boolean.FALSE
                    : method.getReturnType() == long.class ? Long.valueOf(0) : null);
    }
}
