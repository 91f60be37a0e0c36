package com.velrerix.server.web.core.internal.webxml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class for web.xml DOM configuration containing the session timeout
 * (in minutes) for a web app's servlet sessions.
 */
class SessionConfig
    implements DeploymentDescriptorElement
{
    protected static final String SESSION_CONFIG_ELEMENT = "session-config";
    protected static final String SESSION_TIMEOUT_ELEMENT = "session-timeout";

    /**
     * Time in minutes.
     */
    private final int sessionTimeout;

    /**
     * Constructor.
     * @param sessionTimeout session timeout in minutes
     */
    public SessionConfig(int sessionTimeout)
    {
        super();
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * {@inheritDoc}
     */
    public void appendToDocument(Document doc, Element root)
    {
        Element sessionConfigElement = doc.createElement(SESSION_CONFIG_ELEMENT);
        // The timeout is written as decimal text with no range check, so zero or negative values
        // reach web.xml unchanged.
        WebXmlBuilder.appendTextElement(doc,
            sessionConfigElement,
            SESSION_TIMEOUT_ELEMENT,
            String.valueOf(this.sessionTimeout));
        // Each call creates and appends a new session-config element, so calling this twice on one
        // root yields two.
        root.appendChild(sessionConfigElement);
    }

    /**
     * @return the sessionTimeout in minutes
     */
    public int getSessionTimeout()
    {
        return this.sessionTimeout;
    }
}
