/*
 * Drives one EC2 instance of a cluster through remote shell commands and file copies. Publishing
 * copies a zip to /tmp on the instance and unzips it under the cluster's deploy directory.
 * Starting runs the installer, mirrors the local bundle and library repositories to the instance,
 * runs the start or debug command and then copies the agent. Stopping and deleting each send a
 * single remote command. Each method reaches the cluster for its version handler, runtime and
 * deploy directory, and uses one static RemoteCommandUtils shared by every instance.
 */
package com.velrerix.server.ide.ec2.internal.core;

import com.amazonaws.ec2.cluster.Ec2Server;
import com.amazonaws.ec2.model.RunningInstance;
import com.amazonaws.eclipse.ec2.RemoteCommandUtils;
import com.amazonaws.eclipse.ec2.RemoteFileCopyException;
import com.amazonaws.eclipse.ec2.ShellCommandException;
import com.amazonaws.eclipse.wtp.ZipFileFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;

public class ElasticServer extends Ec2Server {

	/**
	 * Source of the behaviour adapter, the deploy directory, the version handler and the runtime
	 * used by every remote operation here.
	 */
	private  ElasticClusterServer cluster;
	/**
	 * Static, so all instances share it; each call names its target through the inherited instance
	 * field.
	 */
	private static final RemoteCommandUtils remoteCommandUtils = new RemoteCommandUtils();

	public ElasticServer(ElasticClusterServer cluster, RunningInstance instance) {
		super (instance);
		this.cluster = cluster;
	}
	
	@Override
	public void publish(File archiveFile, String path) throws Exception  {
		
		// The behaviour is looked up on each call only to reach its console for logging.
		ElasticClusterServerBehaviour behaviour = (ElasticClusterServerBehaviour)cluster.getServer().loadAdapter(ElasticClusterServerBehaviour.class, new NullProgressMonitor());
		
		behaviour.getConsole().log(this, "<DMST0004I> Publishing changes in '"+path+"' to remote server.");
		
		// The archive is staged under /tmp with its local file name, so a local file named a.zip
		// lands at /tmp/a.zip.
		String remotePath = "/tmp/"+archiveFile.getName();
		
		remoteCommandUtils.copyRemoteFile(archiveFile.getAbsolutePath(), remotePath, instance);
		
		// The path is relative and is appended to the cluster's deploy directory; for example, a
		// deploy directory of /srv/deploy and a path of app give /srv/deploy/app.
		String remotePathBase = cluster.getServerDeployDirectory().append(path).toString();
		
		// With -o, unzip overwrites existing files without prompting. Only files in the archive
		// are written, so other files already under the target stay.
		String unzipCommand = "mkdir -p "+remotePathBase+" | /usr/bin/unzip -o -q " + remotePath + " -d " + remotePathBase;
		
		remoteCommandUtils.executeRemoteCommand(unzipCommand, instance);
	}

	public void publishFile(File f, String remotePath) throws Exception {
		remoteCommandUtils.copyRemoteFile(f.getAbsolutePath(), remotePath, instance);
	}
	
	public void publishServerConfiguration(File serverConfigurationDirectory) throws Exception {
	
	}
	
	@Override
	public void start()  throws Exception  {
		
		final ElasticClusterServerBehaviour behaviour = (ElasticClusterServerBehaviour)cluster.getServer().loadAdapter(ElasticClusterServerBehaviour.class, new NullProgressMonitor());
		
		String startupCommand = null;
		
		try {
			// A ShellCommandException from the installer is swallowed so that the repository
			// uploads and the startup still run.
			remoteCommandUtils.executeRemoteCommand("cd /root | ./install --I_accept_the_license", instance);	
		}
		catch (ShellCommandException e) {
			// Installer failures are ignored
		}
		
		behaviour.getConsole().log(this, "<DMST0001I> Syncing local bundle repository with remote server.");

		// Upload the current bundle repository.
		uploadRepository(cluster.getVersionHandler().getUserLevelBundleRepositoryPath(cluster.getRuntime().getRuntime()),
				cluster.getVersionHandler().getRemoteUserLevelBundleRepositoryPath());
		
		behaviour.getConsole().log(this, "<DMST0002I> Syncing local library repository with remote server.");

		// Upload the current library repository.
		uploadRepository(cluster.getVersionHandler().getUserLevelLibraryRepositoryPath(cluster.getRuntime().getRuntime()),
				cluster.getVersionHandler().getRemoteUserLevelLibraryRepositoryPath());

		// The debug or plain start command comes from the version handler, depending on the debug
		// mode.
		if (isDebugMode()) {
			startupCommand = cluster.getVersionHandler().getDebugCommand();
		}
		else {
			startupCommand = cluster.getVersionHandler().getStartCommand();
		}
		
		behaviour.getConsole().log(this, "<DMST0003I> Starting remote server.");
		
		remoteCommandUtils.executeRemoteCommand(startupCommand, instance);
		
		// Copy the agent file
		remoteCommandUtils.copyRemoteFile(cluster.getVersionHandler().getLocalAgentName(), cluster.getVersionHandler().getRemoteAgentName(), instance);
		
	}
	
	@Override
	public void stop()  throws Exception  {
		String shutdownCommand = cluster.getVersionHandler().getStopCommand();
		remoteCommandUtils.executeRemoteCommand(shutdownCommand, instance);
	}
	
	private void uploadRepository(String localRepoDir, String remoteRepoDir) throws IOException,
			RemoteFileCopyException, ShellCommandException {
		// Only regular files directly inside the local directory that end in .jar or .libd are
		// collected, and subdirectories are not entered. A missing path, or a path that is not a
		// directory, leaves the list empty.
		List<File> libraryFiles = new ArrayList<File>();
		File file = new File(localRepoDir);
		if (file.exists() && file.isDirectory()) {
			for (File f : file.listFiles()) {
				if (f.isFile() && (f.getName().endsWith(".jar") || f.getName().endsWith(".libd"))) {
					libraryFiles.add(f);
				}
			}
		}
		
		// Either way the remote directory is emptied first. It is refilled only when local files
		// exist, so an empty local repository leaves an empty remote one.
		if (libraryFiles.size() > 0) {
			ZipFileFactory zipFileFactory = new ZipFileFactory();
			File libraryArchive = zipFileFactory.createZipFile(libraryFiles.toArray(new File[libraryFiles.size()]), new NullProgressMonitor());
			
			String remoteBundleZipPath = "/tmp/" + libraryArchive.getName();
			remoteCommandUtils.copyRemoteFile(libraryArchive.getAbsolutePath(), remoteBundleZipPath, instance);
			
			String deleteFilesCommand = "rm -rf " + remoteRepoDir + "/*"
					+ "; /usr/bin/unzip -o -q " + remoteBundleZipPath + " -d " + remoteRepoDir;
			remoteCommandUtils.executeRemoteCommand(deleteFilesCommand, instance);
		}
		else {
			String deleteFilesCommand = "rm -rf " + remoteRepoDir + "/*";
			remoteCommandUtils.executeRemoteCommand(deleteFilesCommand, instance);			
		}
	}

	/**
	 * Builds one rm -rf command with the entries separated by spaces; delete("a", "b") sends "rm
	 * -rf a b ".
	 */
	public void delete(String... entries) throws Exception {
		StringBuilder builder = new StringBuilder();
		builder.append("rm -rf ");
		for (String entry : entries) {
			builder.append(entry).append(" ");
		}		
		String deleteFilesCommand = builder.toString();
		remoteCommandUtils.executeRemoteCommand(deleteFilesCommand, instance);		
	}

}
