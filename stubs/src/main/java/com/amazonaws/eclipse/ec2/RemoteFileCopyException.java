// Stand-in for the cloud toolkit (not rebuilt): only the members the plugins call; it contacts no network address.
package com.amazonaws.eclipse.ec2;

public class RemoteFileCopyException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemoteFileCopyException(String message, Throwable cause) {
        super(message, cause);
    }
}
