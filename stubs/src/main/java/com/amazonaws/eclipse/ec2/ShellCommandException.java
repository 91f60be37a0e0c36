// Stand-in for the cloud toolkit (not rebuilt): only the members the plugins call; it contacts no network address.
package com.amazonaws.eclipse.ec2;

import java.util.List;

public class ShellCommandException extends Exception {
    private static final long serialVersionUID = 1L;
    private final List<ShellCommandResults> results;

    public ShellCommandException(String message, List<ShellCommandResults> results) {
        super(message);
        this.results = results;
    }

    public List<ShellCommandResults> getShellCommandResults() {
        return results;
    }
}
