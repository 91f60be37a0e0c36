// Stand-in for the web-tools server framework (not rebuilt): the framework's runtime object.
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.model.RuntimeDelegate;

public class Runtime implements IRuntime {
    private final String typeId;
    private final IPath location;
    private final RuntimeDelegate delegate;

    public Runtime(String typeId, IPath location, RuntimeDelegate delegate) {
        this.typeId = typeId;
        this.location = location;
        this.delegate = delegate;
        // The delegate is initialized at construction here; the framework creates and initializes
        // it when first loaded.
        delegate.initialize(this);
    }

    public IPath getLocation() {
        return location;
    }

    public IRuntimeType getRuntimeType() {
        return () -> typeId;
    }

    public Object loadAdapter(Class<?> adapter, IProgressMonitor monitor) {
        return adapter.isInstance(delegate) ? delegate : null;
    }
}
