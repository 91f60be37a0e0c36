/*
 * Makes a deployable for a library definition file. Deploying it copies the file, under its own
 * name, into repository/libraries/usr under the home directory, and undeploying it deletes that
 * copy. It has no modules, and start, stop, refresh and resource changes do nothing, so a deployer
 * that calls deploy and then start on it only performs the copy.
 */
package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.deployer.core.ApplicationDeployer;
import com.velrerix.server.deployer.core.CompletableDeploymentContext;
import com.velrerix.server.deployer.core.DeployableFactory;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.InformedDeployable;
import com.velrerix.server.deployer.core.ModuleDeployerSet;
import com.velrerix.server.deployer.core.ModuleInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Set;

/**
 * Creates deployables for the library definitions (<code>.lib</code>, <code>.libd</code>) an application holds:
 * deploying one copies it into the repository's <code>libraries/usr</code> directory.
 */
final class LibraryDeployableFactory implements DeployableFactory {

    private final File libraryDirectory;

    LibraryDeployableFactory(BootstrapConfiguration bootstrapConfiguration) {
        // Resolved once, when the factory is built, against the bootstrap configuration's home
        // directory.
        this.libraryDirectory = new File(bootstrapConfiguration.getHomeDirectory(), "repository/libraries/usr");
    }

    public InformedDeployable create(final URI location, URI sourceLocation, ApplicationDeployer.DeploymentOptions deploymentOptions) {
        // The source location is not used; location must be a file URI, because the Library turns
        // it into a File.
        return new Library(location, deploymentOptions);
    }

    private final class Library extends AbstractInformedApplicationDeployable {

        private final File file;

        Library(URI location, ApplicationDeployer.DeploymentOptions deploymentOptions) {
            super(location, null, deploymentOptions, null, null);
            this.file = new File(location);
            // The name is the file's own name, so "util.libd" deploys as "util.libd", and two
            // files with the same name copy to the same target, the later one replacing the
            // earlier one.
            setName(this.file.getName());
        }

        @Override
        public void deploy() throws DeploymentException {
            try {
                // The result of mkdirs is ignored: if the directory cannot be made, the copy fails
                // and the IOException becomes a DeploymentException.
                libraryDirectory.mkdirs();
                Files.copy(this.file.toPath(), new File(libraryDirectory, this.file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new DeploymentException("Unable to deploy library '" + this.file + "'", e);
            }
        }

        @Override
        public void undeploy() {
            // The result of delete is ignored, so undeploying a library whose copy has already
            // gone does not fail.
            new File(libraryDirectory, this.file.getName()).delete();
        }

        public void start() {
        }

        public void stop() {
        }

        public Set<ModuleInfo> getModuleInfo() {
            return Collections.emptySet();
        }

        public boolean refresh(String symbolicName, ModuleDeployerSet moduleDeployerSet, CompletableDeploymentContext deploymentContext) {
            // Returning false tells the caller that nothing was refreshed.
            return false;
        }

        public void updateResource(String symbolicName, URI resourceLocation, String targetPath) {
        }

        public void deleteResource(String symbolicName, String targetPath) {
        }
    }
}
