/*
 * Extends the runtime version handler with string accessors for the machine images, local and
 * remote agent names, Java home, start, stop and debug commands, and remote repository paths.
 */
package com.velrerix.server.ide.ec2.core;

import com.velrerix.server.ide.runtime.core.IServerVersionHandler;

public interface IElasticClusterServerVersionHandler extends IServerVersionHandler {

	String getEuAmi();

	String getUsAmi();

	String getLocalAgentName();

	String getRemoteAgentName();

	String getJavaHome();

	String getStartCommand();

	String getStopCommand();

	String getDebugCommand();

	String getRemoteUserLevelLibraryRepositoryPath();

	String getRemoteUserLevelBundleRepositoryPath();
}
