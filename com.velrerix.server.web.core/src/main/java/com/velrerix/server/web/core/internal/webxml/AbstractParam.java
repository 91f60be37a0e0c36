/*
 * Base for web.xml parameter entries that pair a name with a value, written into a DOM tree.
 * Subclasses supply only the name of the wrapping element, and appendToDocument builds the same
 * param-name/param-value structure for every subclass.
 */
package com.velrerix.server.web.core.internal.webxml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class AbstractParam implements DeploymentDescriptorElement {
    protected static final String PARAM_NAME_ELEMENT = "param-name";

    protected static final String PARAM_VALUE_ELEMENT = "param-value";

    private final String name;
    private final String value;

    public AbstractParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Builds the wrapping element with param-name first and param-value second, then adds it as
     * the last child of root, so entries keep the order in which they are appended.
     */
    public void appendToDocument(Document doc, Element root) {
        Element paramElement = doc.createElement(getElementName());
        WebXmlBuilder.appendTextElement(doc, paramElement, PARAM_NAME_ELEMENT, getName());
        WebXmlBuilder.appendTextElement(doc, paramElement, PARAM_VALUE_ELEMENT, getValue());
        root.appendChild(paramElement);
    }

    /**
     * Tag that wraps the pair, for example "context-param".
     */
    protected abstract String getElementName();

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

}
