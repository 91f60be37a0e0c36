// Stand-in for the web-tools server framework (not rebuilt): only the members the plugins call.
package org.eclipse.wst.server.core.model;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IRuntime;

/** Made from a runtimeTypes extension and given its runtime by the framework. */
public abstract class RuntimeDelegate {
    private IRuntime runtime;

    public final void initialize(IRuntime runtime) {
        this.runtime = runtime;
    }

    public IRuntime getRuntime() {
        return runtime;
    }

    /** The framework asks this when the user sets the runtime's location. */
    public IStatus validate() {
        return Status.OK_STATUS;
    }
}
