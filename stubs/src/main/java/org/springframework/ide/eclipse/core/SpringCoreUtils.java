// Stand-in for the Spring tooling (not rebuilt): only the members the plugins call.
package org.springframework.ide.eclipse.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;

public class SpringCoreUtils {
    /** Reads the facets installed in the project's .settings file, as the facet framework keeps them. */
    public static boolean hasProjectFacet(IProject project, String facet) {
        File facets = project.getLocation().append(".settings/org.eclipse.wst.common.project.facet.core.xml").toFile();
        try {
            return facets.isFile() && new String(Files.readAllBytes(facets.toPath()), "UTF-8").contains("facet=\"" + facet + "\"");
        } catch (IOException e) {
            return false;
        }
    }
}
