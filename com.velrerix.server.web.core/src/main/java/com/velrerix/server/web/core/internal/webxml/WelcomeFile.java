/*
 * Holds welcome file names and writes them into a DOM deployment descriptor as one
 * welcome-file-list element under the given root, with a welcome-file child for each name.
 */
package com.velrerix.server.web.core.internal.webxml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A welcome file list in a web deployment descriptor
 * 
 * 
 */
class WelcomeFile implements DeploymentDescriptorElement {

    protected static final String WELCOME_FILE_ELEMENT = "welcome-file";
    private static final String WELCOME_FILE_LIST_ELEMENT = "welcome-file-list";

    /**
     * Stored exactly as passed, without a copy, and handed back by getWelcomeFiles.
     */
    private final String[] welcomeFiles;

    /**
     * Create a Welcome File
     * 
     * @param welcomeFiles the welcome files
     */
    public WelcomeFile(String[] welcomeFiles) {
        super();
        this.welcomeFiles = welcomeFiles;
    }

    /**
     * {@inheritDoc}
     */
    public void appendToDocument(Document doc, Element root) {
        Element welcomeFileListElement = doc.createElement(WELCOME_FILE_LIST_ELEMENT);

        // Children keep the array's order; an empty array still yields an empty welcome-file-list
        // element.
        for (String welcomeFile : welcomeFiles) {
            WebXmlBuilder.appendTextElement(doc, welcomeFileListElement, WELCOME_FILE_ELEMENT, welcomeFile);
        }

        root.appendChild(welcomeFileListElement);
    }

    public String[] getWelcomeFiles() {
        return welcomeFiles;
    }

}
