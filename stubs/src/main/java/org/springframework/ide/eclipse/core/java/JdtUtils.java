// Stand-in for the Spring tooling (not rebuilt): only the members the plugins call.
package org.springframework.ide.eclipse.core.java;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;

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

    public static ClassLoader getClassLoader(IProject project, ClassLoader parent) {
        return parent != null ? parent : JdtUtils.class.getClassLoader();
    }
}
