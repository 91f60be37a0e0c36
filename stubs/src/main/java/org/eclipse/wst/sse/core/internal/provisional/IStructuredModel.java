// Stand-in for the web-tools structured-model classes (not rebuilt): only the members the plugins call.
package org.eclipse.wst.sse.core.internal.provisional;

public interface IStructuredModel {
    void releaseFromRead();
}
