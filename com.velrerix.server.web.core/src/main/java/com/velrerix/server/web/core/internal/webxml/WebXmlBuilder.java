/*
 * Builds a module's web.xml as a DOM tree and writes it to disk. It asks the descriptor builder
 * for the module's DeploymentDescriptor, creates a web-app root, and appends elements in a fixed
 * order. It then serializes the tree, indented, under the module's directory. Filter and Servlet
 * use appendTextElement for their text children. An exception raised anywhere from creating the
 * document to writing the file is rethrown as FatalDeploymentException naming the target file.
 */
package com.velrerix.server.web.core.internal.webxml;

import com.velrerix.server.deployer.core.FatalDeploymentException;
import com.velrerix.server.deployer.core.Module;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a web module's <tt>MODULE-INF/WEB-INF/web.xml</tt> from its manifest headers: the context params of its
 * {@link DeploymentDescriptor}, a session timeout, the welcome files, then its filters and servlets.
 */
public class WebXmlBuilder {

    private static final String WEB_XML_PATH = "MODULE-INF/WEB-INF/web.xml";

    private static final int SESSION_TIMEOUT_MINUTES = 30;

    private static final String[] WELCOME_FILES = { "index.html", "index.htm", "index.jsp" };

    /**
     * One descriptor builder per WebXmlBuilder. generateWebXml keeps no other state between calls.
     */
    private final WebModuleDeploymentDescriptorBuilder deploymentDescriptorBuilder = new StandardWebModuleDeploymentDescriptorBuilder();

    public void generateWebXml(Module module) {
        DeploymentDescriptor deploymentDescriptor = this.deploymentDescriptorBuilder.buildDeploymentDescriptor(module);
        // Resolved against the module's directory. A module at /tmp/greeting.web writes
        // /tmp/greeting.web/MODULE-INF/WEB-INF/web.xml.
        File webXml = new File(module.getModuleData().getFile(), WEB_XML_PATH);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("web-app");
            root.setAttribute("xmlns", "http://java.sun.com/xml/ns/javaee");
            root.setAttribute("version", "2.5");
            doc.appendChild(root);
            for (ContextParam contextParam : deploymentDescriptor.getContextParams()) {
                contextParam.appendToDocument(doc, root);
            }
            // The session config and welcome files sit between the context params and the filters.
            // SESSION_TIMEOUT_MINUTES gives a session-timeout of 30.
            new SessionConfig(SESSION_TIMEOUT_MINUTES).appendToDocument(doc, root);
            new WelcomeFile(WELCOME_FILES).appendToDocument(doc, root);
            for (Filter filter : deploymentDescriptor.getFilters()) {
                filter.appendToDocument(doc, root);
            }
            // A second loop over the same list, so every filter element comes before the first
            // filter-mapping. Doing both passes in one loop would interleave the two kinds.
            for (Filter filter : deploymentDescriptor.getFilters()) {
                filter.appendMappingsToDocument(doc, root);
            }
            for (Servlet servlet : deploymentDescriptor.getServlets()) {
                servlet.appendToDocument(doc, root);
            }
            // Creates MODULE-INF/WEB-INF when it is absent, so a module without those directories
            // still gets a web.xml. Writing to the StreamResult creates the file or replaces an
            // existing one.
            webXml.getParentFile().mkdirs();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(webXml));
        } catch (Exception e) {
            throw new FatalDeploymentException("Unable to write '" + webXml + "'", e);
        }
    }

    /** Appends <code>&lt;name&gt;text&lt;/name&gt;</code> to the parent. */
    public static void appendTextElement(Document doc, Element parent, String name, String text) {
        // The text goes in as a text node, so characters such as < are escaped when the tree is
        // serialized.
        Element element = doc.createElement(name);
        element.appendChild(doc.createTextNode(text));
        parent.appendChild(element);
    }
}
