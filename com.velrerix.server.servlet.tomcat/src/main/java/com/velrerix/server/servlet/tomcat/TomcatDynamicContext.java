/*
 * Registers servlets with a Catalina context while it runs. addServlet does not give Catalina the
 * instance: it adds a wrapper whose class is ProxyServlet, passes the servlet name as an init
 * parameter, and stores the instance as a servlet-context attribute under that name.
 * addServletMapping then maps a path to that name.
 */
package com.velrerix.server.servlet.tomcat;

import com.velrerix.server.serviceability.ffdc.NonNull;
import com.velrerix.server.servlet.core.DynamicContext;

import javax.servlet.Servlet;

import org.apache.catalina.Context;
import org.apache.catalina.core.StandardWrapper;

public class TomcatDynamicContext extends TomcatContext implements DynamicContext {

    public TomcatDynamicContext(@NonNull Context catalinaContext) {
        super(catalinaContext);
    }

    /**
     * {@inheritDoc}
     */
    
    public void addServlet(String servletName, Servlet servlet) {
        StandardWrapper stdWrapper = new StandardWrapper();
        stdWrapper.setServletClass(ProxyServlet.class.getName());
        stdWrapper.setServletName(servletName);
        stdWrapper.addInitParameter(ProxyServlet.INIT_PARAM_PROXY_SERVLET, servletName);
        // The attribute key is the servlet name itself, so adding a second instance under the same
        // name replaces the stored one.
        getServletContext().setAttribute(servletName, servlet);
        getCatalinaContext().addChild(stdWrapper);
    }

    /**
     * {@inheritDoc}
     */
    
    public void addServletMapping(String servletName, String mappingPath) {
        // Catalina takes the pattern first and the name second, the reverse of this method's
        // parameters.
        getCatalinaContext().addServletMapping(mappingPath, servletName);
    }
}
