/*
 * Models one web.xml servlet and renders it in a single pass: the servlet element with its name,
 * class, init-params and load-on-startup, followed directly by one servlet-mapping per URL
 * pattern. Unlike filters, each servlet's mappings are appended right after that servlet. With two
 * servlets the order is servlet A, A's mappings, servlet B, B's mappings. The nested InitParam
 * builds init-param elements for both servlets and filters.
 */
package com.velrerix.server.web.core.internal.webxml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A <code>servlet</code> of a <tt>web.xml</tt>, with its init parameters and its <code>servlet-mapping</code>s.
 */
public class Servlet implements DeploymentDescriptorElement {

    private final String name;

    private final String className;

    private final int loadOnStartup;

    /**
     * Insertion-ordered; a repeated name overwrites its value in place.
     */
    private final Map<String, String> initParams = new LinkedHashMap<String, String>();

    /**
     * URL patterns are kept as given, duplicates included, and each one becomes its own
     * servlet-mapping element.
     */
    private final List<String> mappings = new ArrayList<String>();

    public Servlet(String name, String className, int loadOnStartup) {
        this.name = name;
        this.className = className;
        this.loadOnStartup = loadOnStartup;
    }

    public void addInitParam(String name, String value) {
        this.initParams.put(name, value);
    }

    public void addMappings(List<String> urlPatterns) {
        this.mappings.addAll(urlPatterns);
    }

    public void appendToDocument(Document doc, Element root) {
        Element servlet = doc.createElement("servlet");
        WebXmlBuilder.appendTextElement(doc, servlet, "servlet-name", this.name);
        WebXmlBuilder.appendTextElement(doc, servlet, "servlet-class", this.className);
        for (Map.Entry<String, String> initParam : this.initParams.entrySet()) {
            new InitParam(initParam.getKey(), initParam.getValue()).appendToDocument(doc, servlet);
        }
        // Written after every init-param. The int is written as its decimal text, so 2 becomes
        // "2".
        WebXmlBuilder.appendTextElement(doc, servlet, "load-on-startup", String.valueOf(this.loadOnStartup));
        root.appendChild(servlet);
        // Mappings are appended to the root, not inside the servlet element. They land right after
        // this servlet and before whatever the caller appends next.
        for (String urlPattern : this.mappings) {
            Element mapping = doc.createElement("servlet-mapping");
            WebXmlBuilder.appendTextElement(doc, mapping, "servlet-name", this.name);
            WebXmlBuilder.appendTextElement(doc, mapping, "url-pattern", urlPattern);
            root.appendChild(mapping);
        }
    }

    /** An <code>init-param</code> of a servlet or filter. */
    static final class InitParam extends AbstractParam {

        InitParam(String name, String value) {
            super(name, value);
        }

        @Override
        protected String getElementName() {
            return "init-param";
        }
    }
}
