package com.velrerix.server.deployer.core;

import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;
import com.velrerix.server.osgi.manifest.BundleManifest;

import java.io.File;
import java.net.URI;

import org.osgi.framework.Bundle;

/**
 * A module of an application: one bundle, taken through transform, install, deploy, start, stop and undeploy.
 */
public interface Module extends ModuleInfo {

    /**
     * The module's content and manifest, and attributes its personality keeps.
     */
    interface ModuleData {

        /** The file name of the artefact the module was made from. */
        String getFilename();

        /** The module's exploded content. */
        File getFile();

        /**
         * The entry at path in the module's content; the path is relative to the module's root.
         */
        DeploymentArtefact.Entry getEntry(String path);

        BundleManifest getBundleManifest();

        /**
         * Lets a personality keep its own state with the module from one step to the next.
         */
        void setAttribute(String name, Object value);

        Object getAttribute(String name);
    }

    ModuleData getModuleData();

    /** Sets the personality the module's deployer made for it. */
    void setPersonality(ZeroModulePersonality personality);

    /**
     * First of the steps, before install, so a personality can change the content or manifest that
     * is then installed.
     */
    void transform() throws DeploymentException;

    /**
     * Throws UnableToSatisfyDependenciesException when the bundle's dependencies cannot be
     * resolved.
     */
    void install() throws DeploymentException, UnableToSatisfyDependenciesException;

    /** Starts the module's bundle; {@link #checkDeployed()} waits for it. */
    void deploy() throws DeploymentException;

    void checkDeployed() throws DeploymentException;

    void start() throws DeploymentException;

    void stop() throws DeploymentException;

    void undeploy() throws DeploymentException;

    Bundle getBundle();

    /**
     * Updates the module's bundle with the content of its artefact if that has changed, and restarts it.
     * 
     * @return whether the module was refreshed
     */
    boolean refresh(String symbolicName, ModuleDeployerSet moduleDeployerSet, CompletableDeploymentContext deploymentContext)
        throws DeploymentException;

    void updateResource(String symbolicName, URI resourceLocation, String targetPath) throws DeploymentException;

    void deleteResource(String symbolicName, String targetPath) throws DeploymentException;

    void setContext(Module context);

    Module getContext();

    /**
     * The time, in seconds, that deployment of the module is given.
     */
    int getDeploymentTimeoutSeconds();
}
