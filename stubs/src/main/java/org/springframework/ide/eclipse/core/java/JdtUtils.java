// Stand-in for the Spring tooling (not rebuilt): only the members the plugins call.
package org.springframework.ide.eclipse.core.java;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;

public class JdtUtils {
    public static boolean isJavaProject(IProject project) {
        try {
            return project != null && project.hasNature("org.eclipse.jdt.core.javanature");
        } catch (CoreException e) {
            return false;
        }
    }

    /** The Java model's element of the project, which the project adapts to. */
    public static IJavaProject getJavaProject(IProject project) {
        return project.getAdapter(IJavaProject.class);
    }

    /** A loader over the project's output folder and its libraries, then the parent (else this class's loader). */
    public static ClassLoader getClassLoader(IProject project, ClassLoader parent) {
        IJavaProject javaProject = getJavaProject(project);
        List<URL> urls = new ArrayList<URL>();
        try {
            urls.add(toUrl(project, javaProject.getOutputLocation()));
            // Only library entries are added; the Spring tooling also adds required projects and
            // the output folders of source entries.
            for (IClasspathEntry entry : javaProject.getResolvedClasspath(true)) {
                if (entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY) {
                    urls.add(toUrl(project, entry.getPath()));
                }
            }
        } catch (JavaModelException | MalformedURLException e) {
            throw new IllegalStateException("Unable to read the class path of " + project.getName(), e);
        }
        return new URLClassLoader(urls.toArray(new URL[urls.size()]), parent != null ? parent : JdtUtils.class.getClassLoader());
    }

    /** A workspace path in the project ("/project/bin") is under the project's location; any other is a file system path. */
    private static URL toUrl(IProject project, IPath path) throws MalformedURLException {
        IPath location = project.getName().equals(path.segment(0)) ? project.getLocation().append(path.removeFirstSegments(1)) : path;
        return location.toFile().toURI().toURL();
    }
}
