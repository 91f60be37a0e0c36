/*
 * Deployment operations over artifacts, returning results as JMX open-type CompositeData and
 * signalling failure through DeploymentException.
 */
package com.velrerix.server.deployer.controls;

import com.velrerix.server.deployer.core.DeploymentException;

import javax.management.openmbean.CompositeData;

public interface Deployer {
    CompositeData deploy(String location) throws DeploymentException;
    CompositeData deploy(String location, boolean monitor) throws DeploymentException;
    /**
     * After deployment, artifacts are addressed by a name and version pair.
     */
    void undeploy(String artifactName, String version) throws DeploymentException;
    void refresh(String artifactName, String version) throws DeploymentException;
    void updateResource(String artifactName, String version, String artifactType, String location) throws DeploymentException;
	/**
	 * Overload that names the resource by a file plus a relative path instead of a single
	 * location.
	 */
	void updateResource(String artifactName, String version, String artifactType, String file, String relativePath) throws DeploymentException;
    void deleteResource(String artifactName, String version, String location) throws DeploymentException;
	void deleteResource(String artifactName, String version, String artifactType, String location) throws DeploymentException;
}
