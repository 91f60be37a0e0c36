package com.velrerix.server.ide.runtime.internal.core;

/**
 * What the server deployed a module as: its symbolic name and version. The agent's Deploy command
 * reports it as <code>symbolicName version</code>.
 */
public class DeploymentIdentity {

    private final String symbolicName;

    private final String version;

    /**
     * Parses the agent's answer; an answer without both parts gives null parts.
     */
    public DeploymentIdentity(String agentOutput) {
        // Trimming and splitting on runs of whitespace turn " app 1.0.0\n" into ["app", "1.0.0"].
        // Parts after the second are ignored, and one part leaves both fields null.
        String[] parts = agentOutput == null ? new String[0] : agentOutput.trim().split("\\s+");
        this.symbolicName = parts.length >= 2 ? parts[0] : null;
        this.version = parts.length >= 2 ? parts[1] : null;
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    public String getVersion() {
        return version;
    }
}
