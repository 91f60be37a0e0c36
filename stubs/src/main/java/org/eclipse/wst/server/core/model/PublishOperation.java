// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class PublishOperation {
    public static final int REQUIRED = 1;

    /**
     * Drops the label and description, which WTP keeps.
     */
    public PublishOperation(String label, String description) {
    }

    public abstract int getKind();

    public abstract int getOrder();

    public abstract void execute(IProgressMonitor monitor, IAdaptable info) throws CoreException;
}
