// Stand-in for the cloud toolkit (not rebuilt): only the members the plugins call; it contacts no network address.
package com.amazonaws.eclipse.ec2;

public class ShellCommandResults {
    public String output;
    public String errorOutput;
    public int exitCode;

    public ShellCommandResults(String output, String errorOutput, int exitCode) {
        this.output = output;
        this.errorOutput = errorOutput;
        this.exitCode = exitCode;
    }
}
