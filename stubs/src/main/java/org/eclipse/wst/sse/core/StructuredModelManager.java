// Stand-in for the web-tools structured-model classes (not rebuilt): only the members the plugins call.
package org.eclipse.wst.sse.core;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** The model manager of a workspace with no editor open: no file has a model already, and one is read on request. */
public class StructuredModelManager {
    private static final StructuredModelManager MANAGER = new StructuredModelManager();

    public static StructuredModelManager getModelManager() {
        return MANAGER;
    }

    public IStructuredModel getExistingModelForRead(IFile file) {
        return null;
    }

    /** The file's XML model: its namespace-aware DOM, read by the JDK's parser. */
    public IStructuredModel getModelForRead(IFile file) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // This parses afresh on every call, while the real manager shares one counted model per
        // file.
        Document document = factory.newDocumentBuilder().parse(file.getLocation().toFile());
        return new DOMModelImpl((IDOMDocument) Proxy.newProxyInstance(IDOMDocument.class.getClassLoader(),
                new Class<?>[] { IDOMDocument.class }, (proxy, method, args) -> method.invoke(document, args)));
    }
}
