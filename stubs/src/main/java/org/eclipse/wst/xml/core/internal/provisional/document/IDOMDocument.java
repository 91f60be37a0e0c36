// Stand-in for the web-tools structured-model classes (not rebuilt): only the members the plugins call.
package org.eclipse.wst.xml.core.internal.provisional.document;

import org.w3c.dom.Document;

public interface IDOMDocument extends Document {
}
