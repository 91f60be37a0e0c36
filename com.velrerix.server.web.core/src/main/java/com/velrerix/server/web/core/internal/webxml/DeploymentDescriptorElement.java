package com.velrerix.server.web.core.internal.webxml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Models a type that can be appended as a child of a standard <tt>web.xml</tt> file.
 *
 */
interface DeploymentDescriptorElement {
    /**
     * Implementations create nodes through doc and attach them under root.
     */
    void appendToDocument(Document doc, Element root);
}
