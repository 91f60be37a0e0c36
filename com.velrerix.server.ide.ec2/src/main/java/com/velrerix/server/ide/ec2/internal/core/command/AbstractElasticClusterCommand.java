/*
 * Base for commands that run the remote agent's Java entry point on every application server of
 * the behaviour's cluster at the same time. A subclass appends its agent class and arguments in
 * getCommand, and may override the pre- and post-hooks and shouldLog. doExecute submits one
 * ElasticClusterCommandRunnable per server, waits for all of them, and flattens their result
 * lists. Each runnable runs the pre-hook, the remote command, the post-hook, then logging, all on
 * its own server.
 */
package com.velrerix.server.ide.ec2.internal.core.command;

import com.amazonaws.ec2.cluster.Ec2Server;
import com.amazonaws.eclipse.ec2.RemoteCommandUtils;
import com.amazonaws.eclipse.ec2.RemoteFileCopyException;
import com.amazonaws.eclipse.ec2.ShellCommandException;
import com.amazonaws.eclipse.ec2.ShellCommandResults;
import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServerBehaviour;
import com.velrerix.server.ide.ec2.internal.core.ServerCluster;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbstractElasticClusterCommand {

    /**
     * If the remote command itself throws ShellCommandException, the results are logged and an
     * empty list is returned. Any other exception reaches doExecute as an ExecutionException.
     */
    class ElasticClusterCommandRunnable implements Callable<List<ShellCommandResults>> {
        private final Ec2Server server;

        public ElasticClusterCommandRunnable(Ec2Server server) {
            this.server = server;
        }

        public List<ShellCommandResults> call() throws Exception {
            List<ShellCommandResults> totalResults = new ArrayList<ShellCommandResults>();
            try {
                preExecuteCommandOnServer(server);
                List<ShellCommandResults> serverResults = remoteCommandUtils.executeRemoteCommand(getCompleteCommand(), server.getInstance());
                totalResults.addAll(serverResults);

                // This server's results are already in totalResults. A ShellCommandException
                // thrown by the hook is caught below, so those results are still returned.
                postExecuteCommandOnServer(remoteCommandUtils, server, serverResults);

                logResults(server, serverResults);

            } catch (ShellCommandException e) {
                logResults(server, e.getShellCommandResults());
            }
            return totalResults;
        }
    }

    /**
     * Output text already seen for this server is appended only once. For outputs "a", "a", "b",
     * the console gets "a" then "b".
     */
    private void logResults(Ec2Server server, List<ShellCommandResults> results) {
        if (shouldLog()) {
            Set<String> messages = new HashSet<String>();
            for (ShellCommandResults result : results) {
                if (!messages.contains(result.output)) {
                    behaviour.getConsole().append(server, result.output);
                }
                messages.add(result.output);
            }
        }
    }

    /**
     * A single static instance is shared by every command object, and it is passed to
     * postExecuteCommandOnServer.
     */
    private static RemoteCommandUtils remoteCommandUtils = new RemoteCommandUtils();
    protected final ElasticClusterServerBehaviour behaviour;

    public AbstractElasticClusterCommand(ElasticClusterServerBehaviour behaviour) {
        this.behaviour = behaviour;
    }

    /**
     * A null cluster yields an empty list. Results are gathered in completion order, not server
     * order. On an interrupt or a task failure, any tasks still running finish in the shut-down
     * pool.
     */
    protected List<ShellCommandResults> doExecute() throws IOException {
        List<ShellCommandResults> totalResults = new ArrayList<ShellCommandResults>();
        ServerCluster cluster = (ServerCluster) behaviour.getCluster();
        if (cluster != null) {
            // The pool is sized to cluster.size(), so the cluster must report at least one server,
            // or newFixedThreadPool throws IllegalArgumentException.
            ExecutorService executor = Executors.newFixedThreadPool(behaviour.getCluster().size());
            CompletionService<List<ShellCommandResults>> completionService = new ExecutorCompletionService<List<ShellCommandResults>>(executor);

            List<ElasticClusterCommandRunnable> tasks = new ArrayList<ElasticClusterCommandRunnable>();
            for (final Ec2Server server : cluster.getApplicationServers()) {
                ElasticClusterCommandRunnable task = new ElasticClusterCommandRunnable(server);
                tasks.add(task);
                completionService.submit(task);
            }
            executor.shutdown();

            List<List<ShellCommandResults>> taskResults = new ArrayList<List<ShellCommandResults>>();
            // Takes exactly one result per submitted task.
            for (int i = 0; i < tasks.size(); i++) {
                try {
                    taskResults.add(completionService.take().get());
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interrupt is reported as an
                    // InterruptedIOException. A task failure becomes an IOException carrying the
                    // cause.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                } catch (ExecutionException e) {
                    throw new IOException(e.getCause());
                }
            }

            for (List<ShellCommandResults> results : taskResults) {
                totalResults.addAll(results);
            }

        }
        return totalResults;
    }

    protected boolean shouldExecuteOnCompleteCluster() {
        return true;
    }

    /**
     * Appends the actual command (without the java -cp com.velrerix.server.agent.* stuff) to the given builder.
     */
    protected abstract void getCommand(StringBuilder commandBuilder);

    /**
     * Full command to execute (including java -cp com.velrerix.server.agent)
     *
     * @return the full command
     */
    protected String getCompleteCommand() {
        // The command is built as the Java home, then "/bin/java -cp ", the agent name, a space,
        // and the subclass text. For Ping this gives "<home>/bin/java -cp <agent>
        // com.velrerix.server.agent.Ping ".
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append(behaviour.getVersionHandler().getJavaHome()).append("/bin/java -cp ").append(behaviour.getVersionHandler().getRemoteAgentName()).append(" ");
        getCommand(commandBuilder);
        return commandBuilder.toString();
    }

    /**
     * Does nothing by default. A ShellCommandException thrown from an override is caught and
     * logged by the runnable.
     */
    protected void postExecuteCommandOnServer(RemoteCommandUtils remoteCommandUtils, Ec2Server server, List<ShellCommandResults> serverResults)
    throws ShellCommandException {

    }

    /**
     * Runs on the same server before its command. A thrown RemoteFileCopyException ends that
     * server's task and reaches the caller as an IOException.
     */
    protected void preExecuteCommandOnServer(Ec2Server server) throws RemoteFileCopyException {

    }

    /**
     * Returning false keeps command output off the behaviour's console.
     */
    protected boolean shouldLog() {
        return true;
    }


}
