package com.velrerix.server.servlet.core;

import javax.servlet.ServletContext;

/**
 * A web application context of the servlet container.
 */
public interface Context {

    /**
     * Returns the context path, e.g. <code>/shop</code>.
     */
    String getPath();

    /**
     * The servlet API view of this same web application.
     */
    ServletContext getServletContext();
}
