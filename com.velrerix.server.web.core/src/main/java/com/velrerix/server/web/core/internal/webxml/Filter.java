/*
 * Models one web.xml filter and renders it into a DOM tree in two separate passes.
 * appendToDocument writes the filter element with its name, class and init-params.
 * appendMappingsToDocument writes one filter-mapping per URL pattern added. WebXmlBuilder calls
 * the first pass for every filter before calling the second for any, so all filter elements come
 * before the first filter-mapping.
 */
package com.velrerix.server.web.core.internal.webxml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A <code>filter</code> of a <tt>web.xml</tt>, with its init parameters and its <code>filter-mapping</code>s, each a
 * URL pattern and its dispatchers.
 */
public class Filter implements DeploymentDescriptorElement {

    private final String name;

    private final String className;

    /**
     * Insertion-ordered, so init-params are written in the order they were added. Adding a name a
     * second time replaces its value but keeps its first position.
     */
    private final Map<String, String> initParams = new LinkedHashMap<String, String>();

    private final List<String> urlPatterns = new ArrayList<String>();

    /**
     * Parallel to urlPatterns: entry i holds the dispatchers of pattern i. addMapping appends to
     * both lists together, which keeps them the same length, and appendMappingsToDocument indexes
     * both lists by the same i.
     */
    private final List<List<String>> dispatchers = new ArrayList<List<String>>();

    public Filter(String name, String className) {
        this.name = name;
        this.className = className;
    }

    public void addInitParam(String name, String value) {
        this.initParams.put(name, value);
    }

    public void addMapping(String urlPattern, List<String> dispatchers) {
        this.urlPatterns.add(urlPattern);
        this.dispatchers.add(dispatchers);
    }

    public void appendToDocument(Document doc, Element root) {
        Element filter = doc.createElement("filter");
        WebXmlBuilder.appendTextElement(doc, filter, "filter-name", this.name);
        WebXmlBuilder.appendTextElement(doc, filter, "filter-class", this.className);
        for (Map.Entry<String, String> initParam : this.initParams.entrySet()) {
            // Filter init-params use the same init-param element as servlets, built with the
            // servlet's nested InitParam class.
            new Servlet.InitParam(initParam.getKey(), initParam.getValue()).appendToDocument(doc, filter);
        }
        root.appendChild(filter);
    }

    /** Appends the mappings, which <tt>web.xml</tt> wants after every filter. */
    void appendMappingsToDocument(Document doc, Element root) {
        for (int i = 0; i < this.urlPatterns.size(); i++) {
            Element mapping = doc.createElement("filter-mapping");
            WebXmlBuilder.appendTextElement(doc, mapping, "filter-name", this.name);
            WebXmlBuilder.appendTextElement(doc, mapping, "url-pattern", this.urlPatterns.get(i));
            for (String dispatcher : this.dispatchers.get(i)) {
                WebXmlBuilder.appendTextElement(doc, mapping, "dispatcher", dispatcher);
            }
            root.appendChild(mapping);
        }
    }
}
