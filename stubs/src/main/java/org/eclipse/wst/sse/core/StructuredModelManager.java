// Stand-in for the web-tools structured-model classes (not rebuilt): only the members the plugins call.
package org.eclipse.wst.sse.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

/** The model manager of a workspace with no editor open: it holds no model for any file. */
public class StructuredModelManager {
    private static final StructuredModelManager MANAGER = new StructuredModelManager();

    public static StructuredModelManager getModelManager() {
        return MANAGER;
    }

    public IStructuredModel getExistingModelForRead(IFile file) {
        return null;
    }

    public IStructuredModel getModelForRead(IFile file) {
        return null;
    }
}
