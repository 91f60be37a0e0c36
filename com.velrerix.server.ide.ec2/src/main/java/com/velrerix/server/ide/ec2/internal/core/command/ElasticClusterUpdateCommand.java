/*
 * Sends one changed module file to a remote cluster server as an agent Update command. The command
 * names the file by a file: URI under the module's deploy directory, followed by the deployment's
 * symbolic name and version, an optional bundle symbolic name and the quoted target path. All
 * inputs are fixed at construction. execute just calls the inherited doExecute and, unlike
 * undeploy, reads no shared identity map, since the identity is passed in.
 */
package com.velrerix.server.ide.ec2.internal.core.command;

import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServerBehaviour;
import com.velrerix.server.ide.runtime.internal.core.DeploymentIdentity;
import com.velrerix.server.ide.runtime.internal.core.command.IServerCommand;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IModuleFile;

/**
 * Updates a module on a server
 * 
 */
public class ElasticClusterUpdateCommand extends AbstractElasticClusterCommand implements IServerCommand<Void> {

    /**
     * May be null, in which case getCommand leaves this argument out of the command.
     */
    private final String bundleSymbolicName;

    private final DeploymentIdentity identity;

    private final IModule module;

    private final IModuleFile moduleFile;

    private final String targetPath;

    public ElasticClusterUpdateCommand(ElasticClusterServerBehaviour behaviour, IModule module,
        IModuleFile moduleFile, DeploymentIdentity identity, String bundleSymbolicName, String targetPath) {
        super(behaviour);
        this.module = module;
        this.moduleFile = moduleFile;
        this.identity = identity;
        this.bundleSymbolicName = bundleSymbolicName;
        // Quoted once here, so every command built from this object carries the path as one
        // double-quoted token. A null path becomes the text null inside the quotes.
        this.targetPath = "\"" + targetPath + "\"";
    }

    /**
     * {@inheritDoc}
     */
    public Void execute() throws IOException, TimeoutException {

        doExecute();

        return null;
    }

    @Override
    protected void getCommand(StringBuilder sb) {
        // The file's module-relative path and then its name are appended to the deploy directory,
        // and the result is prefixed with file:. For example, directory d, relative path p and
        // name n give file: followed by the joined path d/p/n.
        StringBuilder uri = new StringBuilder("file:") //$NON-NLS-1$
        .append(this.behaviour.getModuleDeployDirectory(this.module).append(this.moduleFile.getModuleRelativePath()).append(this.moduleFile.getName()).toString());

        // A non-null bundle name is placed between the version and the target path, giving five
        // arguments. Otherwise the four-argument form below is used, with every other argument in
        // the same order.
        if (this.bundleSymbolicName != null) {

            sb.append("com.velrerix.server.agent.Update ") //$NON-NLS-1$
            .append(uri)
            .append(" ") //$NON-NLS-1$
            .append(this.identity.getSymbolicName())
            .append(" ") //$NON-NLS-1$
            .append(this.identity.getVersion())
            .append(" ") //$NON-NLS-1$
            .append(this.bundleSymbolicName)
            .append(" ") //$NON-NLS-1$
            .append(this.targetPath);

        } else {

            sb.append("com.velrerix.server.agent.Update ") //$NON-NLS-1$
            .append(uri)
            .append(" ") //$NON-NLS-1$
            .append(this.identity.getSymbolicName())
            .append(" ") //$NON-NLS-1$
            .append(this.identity.getVersion())
            .append(" ") //$NON-NLS-1$
            .append(this.targetPath);
        }
    }
}
