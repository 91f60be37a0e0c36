/*
 * Wraps a Catalina context as the container-neutral Context and reads the path and servlet context
 * from it on each call. getCatalinaContext exposes the wrapped object to code that needs Catalina
 * itself.
 */
package com.velrerix.server.servlet.tomcat;

import com.velrerix.server.serviceability.ffdc.NonNull;
import com.velrerix.server.servlet.core.Context;
import com.velrerix.server.servlet.core.util.ServletContainerUtils;

import javax.servlet.ServletContext;

/**
 * A {@link Context} over a Catalina context.
 */
public class TomcatContext implements Context {

    private final org.apache.catalina.Context catalinaContext;

    public TomcatContext(@NonNull org.apache.catalina.Context catalinaContext) {
        this.catalinaContext = catalinaContext;
    }

    public String getPath() {
        return this.catalinaContext.getPath();
    }

    public ServletContext getServletContext() {
        return this.catalinaContext.getServletContext();
    }

    public org.apache.catalina.Context getCatalinaContext() {
        return this.catalinaContext;
    }

    @Override
    public String toString() {
        // The empty root path prints as /, so a root context with docBase /apps/root shows as "/
        // (/apps/root)".
        return ServletContainerUtils.getDisplaySuitableContextPath(getPath()) + " (" + this.catalinaContext.getDocBase() + ")";
    }
}
