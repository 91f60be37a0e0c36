// Stand-in for the web-tools structured-model classes (not rebuilt): only the members the plugins call.
package org.eclipse.wst.xml.core.internal.document;

import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;

public abstract class DOMModelImpl implements IStructuredModel {
    public abstract IDOMDocument getDocument();
}
