package com.velrerix.server.servlet.core.util;

/**
 * Helpers for servlet container users.
 */
public final class ServletContainerUtils {

    /**
     * Private so this helper class is never instantiated.
     */
    private ServletContainerUtils() {
    }

    /**
     * Returns the context path as shown to users: the root context's empty path is shown as <code>/</code>.
     */
    public static String getDisplaySuitableContextPath(String contextPath) {
        // Null also shows as "/"; any other path, such as "/shop", is returned unchanged.
        return contextPath == null || contextPath.length() == 0 ? "/" : contextPath;
    }
}
