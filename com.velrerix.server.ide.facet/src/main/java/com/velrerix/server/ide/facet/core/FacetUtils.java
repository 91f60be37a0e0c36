/*
 * Both checks ask SpringCoreUtils whether the project has the given facet id installed. A project
 * counts as a bundle project for com.velrerix.server.bundle and as a PAR project for
 * com.velrerix.server.par; nothing stops one project from passing both checks.
 */
package com.velrerix.server.ide.facet.core;

import org.eclipse.core.resources.IProject;
import org.springframework.ide.eclipse.core.SpringCoreUtils;

/**
 * Tells a project's kind by the server facet installed on it.
 */
public class FacetUtils {

    public static final String BUNDLE_FACET_ID = "com.velrerix.server.bundle";

    public static final String PAR_FACET_ID = "com.velrerix.server.par";

    public static boolean isBundleProject(IProject project) {
        return SpringCoreUtils.hasProjectFacet(project, BUNDLE_FACET_ID);
    }

    public static boolean isParProject(IProject project) {
        return SpringCoreUtils.hasProjectFacet(project, PAR_FACET_ID);
    }
}
