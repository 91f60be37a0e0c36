/*
 * Looks up the server a launch configuration was created for and hands the launch and progress
 * monitor to that server's cluster behaviour, which does the actual starting.
 */
package com.velrerix.server.ide.ec2.internal.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;

/**
 * Starts the cluster of the server a launch configuration was made for.
 */
public class ElasticClusterLaunchConfigurationDelegate implements ILaunchConfigurationDelegate {

    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        IServer server = ServerUtil.getServer(configuration);
        // The cast assumes the configuration's server uses ElasticClusterServerBehaviour; any
        // other behaviour type fails here with a ClassCastException.
        ElasticClusterServerBehaviour behaviour = (ElasticClusterServerBehaviour) server.loadAdapter(ElasticClusterServerBehaviour.class, monitor);
        behaviour.launch(launch, monitor);
    }
}
