package com.velrerix.server.servlet.core;

import javax.servlet.Servlet;

/**
 * A {@link Context} to which servlet instances and their mappings can be added before it is started.
 */
public interface DynamicContext extends Context {

    void addServlet(String servletName, Servlet servlet);

    /**
     * servletName should be one already given to addServlet.
     */
    void addServletMapping(String servletName, String mappingPath);
}
