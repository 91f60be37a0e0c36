// Stand-in for the web-tools structured-model classes (not rebuilt): only the members the plugins call.
package org.eclipse.wst.xml.core.internal.document;

import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;

/** An XML file's model, holding its document. */
public class DOMModelImpl implements IStructuredModel {
    private final IDOMDocument document;

    public DOMModelImpl(IDOMDocument document) {
        this.document = document;
    }

    public IDOMDocument getDocument() {
        return document;
    }

    /**
     * Does nothing here, unlike WTP, which lowers the model's read count.
     */
    public void releaseFromRead() {
    }
}
