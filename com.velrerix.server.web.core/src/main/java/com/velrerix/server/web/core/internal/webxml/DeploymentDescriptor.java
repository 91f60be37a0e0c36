/*
 * Gathers what WebXmlBuilder writes into web.xml. Each getter returns the field's own collection
 * rather than a copy, so callers fill the descriptor by adding to what they get back.
 */
package com.velrerix.server.web.core.internal.webxml;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The context params, servlets and filters of a generated <tt>web.xml</tt>.
 */
public class DeploymentDescriptor {

    /**
     * A LinkedHashSet keeps context params in the order they were added. A param that equals one
     * already present, by ContextParam's own equality, is not added again.
     */
    private final Set<ContextParam> contextParams = new LinkedHashSet<ContextParam>();

    private final List<Servlet> servlets = new ArrayList<Servlet>();

    private List<Filter> filters = new ArrayList<Filter>();

    public Set<ContextParam> getContextParams() {
        return this.contextParams;
    }

    public List<Servlet> getServlets() {
        return this.servlets;
    }

    public List<Filter> getFilters() {
        return this.filters;
    }

    /**
     * Replaces the list itself. Later calls to getFilters return the new list, and additions to
     * the old one are no longer seen.
     */
    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }
}
