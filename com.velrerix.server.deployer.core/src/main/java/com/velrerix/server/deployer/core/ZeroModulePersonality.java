package com.velrerix.server.deployer.core;

/**
 * The personality of a module: what its deployer adds to each step of the module's life. This one adds nothing;
 * personalities override the steps they need.
 */
public abstract class ZeroModulePersonality {

    /**
     * The module this personality belongs to, fixed for the personality's life.
     */
    protected final Module module;

    protected ZeroModulePersonality(Module module) {
        this.module = module;
    }

    protected Module.ModuleData getModuleData() {
        return this.module.getModuleData();
    }

    /** The personality's name, written to the module's <code>Module-Type</code> header. */
    public abstract String getPersonality();

    /**
     * Runs before the module is installed, so changes made here reach the installed bundle.
     */
    public void transform() throws DeploymentException {
    }

    /** Called before the module's bundle is started. */
    public void onStarting() throws DeploymentException {
    }

    /** Called once the module's bundle has started. */
    public void deploy() throws DeploymentException {
    }

    public void start() throws DeploymentException {
    }

    public void stop() throws DeploymentException {
    }

    public void undeploy() throws DeploymentException {
    }
}
