/*
 * Signals that a subsystem descriptor could not be parsed; as a fatal kernel exception it carries
 * a message and, optionally, the underlying cause.
 */
package com.velrerix.server.kernel.core.internal.install;

import com.velrerix.server.kernel.core.FatalKernelException;

public class SubsystemDescriptorParseException extends FatalKernelException {

    private static final long serialVersionUID = -6406408095350991446L;

    public SubsystemDescriptorParseException(String message) {
        super(message);
    }

    public SubsystemDescriptorParseException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
