/*
 * Extends the EC2 cluster so that it opens security-group ports, fans start, stop and publish work
 * out to each ElasticServer application server in parallel, and reads the superclass's web proxy.
 * start opens the ingress rules and runs the superclass start. When there is more than one server
 * it publishes the proxy configuration. It then starts the application servers and the proxy, and
 * finally builds a status ping thread from the server behaviour adapter. Every parallel method
 * follows the same pattern: a fixed pool sized to the cluster, one Callable per ElasticServer, a
 * pool shutdown, then a blocking wait for results. stopApplicationServers stops the ping thread
 * before the servers, and createApplicationServer applies the remembered debug flag to each new
 * server.
 */
package com.velrerix.server.ide.ec2.internal.core;

import com.amazonaws.ec2.AmazonEC2;
import com.amazonaws.ec2.AmazonEC2Exception;
import com.amazonaws.ec2.cluster.Cluster;
import com.amazonaws.ec2.cluster.ClusterConfiguration;
import com.amazonaws.ec2.cluster.Ec2Server;
import com.amazonaws.ec2.cluster.Ec2WebProxy;
import com.amazonaws.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.ec2.model.RunningInstance;
import com.amazonaws.eclipse.ec2.CheckIpUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.statushandlers.StatusManager;
import org.springframework.util.ReflectionUtils;

@SuppressWarnings("restriction")
public class ServerCluster extends Cluster {
    /**
     * Read by start, to load the behaviour adapter, and by createApplicationServer, so it is
     * supplied only through the two-argument constructor.
     */
    private ElasticClusterServer elasticCluster;

    public ServerCluster(ClusterConfiguration clusterConfiguration) {
        super(clusterConfiguration);
    }

    public ServerCluster(ClusterConfiguration clusterConfiguration, ElasticClusterServer elasticCluster) {
        super(clusterConfiguration);
        this.elasticCluster = elasticCluster;
    }

    /**
     * Returns the inherited applicationServers field itself; AbstractElasticClusterCommand
     * iterates it to run a command on every server.
     */
    public List<Ec2Server> getApplicationServers() {
        return applicationServers;
    }

    /**
     * Remembered here so that createApplicationServer can pass the flag on to each ElasticServer
     * it builds; the superclass also receives it through super.setDebugMode.
     */
    private boolean isDebug = false;

    @Override
    public void setDebugMode(boolean debug) {
        super.setDebugMode(debug);
        isDebug = debug;
    }

    /**
     * Created at the end of start; stopApplicationServers stops it and sets it back to null.
     */
    private ElasticServerStatusPingThread pingThread;

    /**
     * The steps run in a fixed order: security-group rules, superclass start, proxy configuration
     * when there are several servers, application servers and proxy, then the ping thread.
     */
    @Override
    public void start(IProgressMonitor monitor) throws Exception {
        // A null monitor is replaced so that the cancel check below and the loadAdapter call both
        // receive a usable monitor.
        if (monitor == null)
            monitor = new NullProgressMonitor();
        // A cancel before starting returns at once, leaving the security group and the instances
        // untouched.
        if (monitor.isCanceled())
            return;

        configureEc2SecurityGroupPermissions(clusterConfiguration.getSecurityGroupName());
        super.start(monitor);
        // With one server or none, no proxy configuration is published; with two or more, the
        // proxy is configured before startApplicationServers starts it.
        if (size() > 1) {
            getWebProxy().publishServerConfiguration(null);
        }
        startApplicationServers();
        // The server's behaviour adapter is cast to ElasticClusterServerBehaviour, and the ping
        // thread is built around it.
        ElasticClusterServerBehaviour elasticServerBehaviour = (ElasticClusterServerBehaviour) elasticCluster.getServer()
                .loadAdapter(ElasticClusterServerBehaviour.class, monitor);
        pingThread = new ElasticServerStatusPingThread(elasticServerBehaviour);
    }

    /**
     * Builds one ingress rule for a group, a protocol, an inclusive port range and a CIDR source,
     * so one call per rule is needed. A rejected rule does not stop the rules that follow it in
     * configureEc2SecurityGroupPermissions.
     */
    private void authorizeSecurityGroupIngressAndSwallowErrors(String name, String ipProtocol, int fromPort, int toPort,
            String sourceNetmask) {
        AmazonEC2 ec2 = getEc2Client();
        AuthorizeSecurityGroupIngressRequest authorizeSecurityGroupIngressRequest = new AuthorizeSecurityGroupIngressRequest();
        authorizeSecurityGroupIngressRequest.setGroupName(name);
        authorizeSecurityGroupIngressRequest.setFromPort(fromPort);
        authorizeSecurityGroupIngressRequest.setToPort(toPort);
        authorizeSecurityGroupIngressRequest.setIpProtocol(ipProtocol);
        authorizeSecurityGroupIngressRequest.setCidrIp(sourceNetmask);
        try {
            ec2.authorizeSecurityGroupIngress(authorizeSecurityGroupIngressRequest);
        } catch (AmazonEC2Exception e) {
            // Swallow exceptions, as this is usually a result of authorizing an
            // existing permission
        }
    }

    /**
     * If the netmask lookup throws, netmask stays null, a warning is logged, and only the
     * main-port rule is attempted.
     */
    private void configureEc2SecurityGroupPermissions(String securityGroupName) throws CoreException {
        String netmask = null;
        try {
            CheckIpUtils checkIpUtils = new CheckIpUtils();
            netmask = checkIpUtils.lookupNetmask();
        } catch (Exception e) {
            // Log a message, and open SSH and the debug port to no one
            // if we can't contact checkip.
            Status warning = new Status(IStatus.WARNING,
                    "com.amazonaws.eclipse.ec2",
                    "Unable to lookup netmask from checkip.amazon.com.  SSH and the debug port are not opened.");
            StatusManager.getManager().handle(warning,
                    StatusManager.LOG);
        }

        // Ports 22 and 8000 are each opened as a single-port range, and only to the netmask that
        // was looked up.
        if (netmask != null) {
            authorizeSecurityGroupIngressAndSwallowErrors(securityGroupName, "tcp",
                    22, 22, netmask);
            authorizeSecurityGroupIngressAndSwallowErrors(securityGroupName, "tcp",
                    8000, 8000, netmask);
        }
        int port = this.clusterConfiguration.getMainPort();
        // A main port of -1 skips this rule. Any other value is opened as a single-port range.
        if (port != -1) {
            authorizeSecurityGroupIngressAndSwallowErrors(securityGroupName,
                    "tcp", port, port, "0.0.0.0/0");
        }
    }

    /**
     * Called for each running instance. Every server gets the elasticCluster reference and the
     * debug flag that is current at creation time.
     */
    protected Ec2Server createApplicationServer(RunningInstance instance) {
        ElasticServer server = new ElasticServer(elasticCluster, instance);
        server.setDebugMode(isDebug);
        return server;
    }

    /**
     * Unlike the other cluster-wide operations, this one runs one server after another. Servers
     * that are not ElasticServer are skipped, and the first exception ends the loop.
     */
    public void delete(final String... paths) throws Exception {
        for (Ec2Server server : applicationServers) {
            if (server instanceof ElasticServer) {
                ElasticServer elasticServer = (ElasticServer) server;
                elasticServer.delete(paths);
            }
        }
    }

    /**
     * Copies one archive to every ElasticServer concurrently. With 3 servers, the pool gets 3
     * threads, 3 tasks are submitted, and the method waits for 3 results.
     */
    public void publishFile(final File archiveFile, final String remoteFile) throws Exception {
        if (applicationServers != null) {
            ExecutorService tpe = Executors.newFixedThreadPool(size());
            CompletionService<Object> ecs = getCompletionService(tpe);
            for (Ec2Server server1 : applicationServers) {
                if (server1 instanceof ElasticServer) {
                    final ElasticServer server = (ElasticServer) server1;
                    Callable<Object> call = new Callable<Object>() {
                        public Object call() throws Exception {
                            server.publishFile(archiveFile, remoteFile);
                            return null;
                        }
                    };
                    ecs.submit(call);
                }
            }
            // Shutdown refuses new tasks but lets the tasks already submitted run to completion.
            tpe.shutdown();
            // take blocks until the next task finishes, in completion order. get rethrows a task's
            // exception wrapped in ExecutionException, so the first failure taken ends the wait.
            for (int i = 0; i < size(); i++) {
                ecs.take().get();
            }
        }
    }

    /**
     * Wraps the pool so that finished tasks can be taken as they complete, whatever their
     * submission order.
     */
    private CompletionService<Object> getCompletionService(Executor tpe) {
        return new ExecutorCompletionService<Object>(tpe);
    }

    public void startApplicationServers() throws Exception {
        if (applicationServers != null) {
            ExecutorService tpe = Executors.newFixedThreadPool(size());
            CompletionService<Object> ecs = getCompletionService(tpe);
            for (Ec2Server server1 : applicationServers) {
                if (server1 instanceof ElasticServer) {
                    final ElasticServer server = (ElasticServer) server1;
                    Callable<Object> call = new Callable<Object>() {
                        public Object call() throws Exception {
                            server.start();
                            return null;
                        }
                    };
                    ecs.submit(call);
                }
            }
            tpe.shutdown();
            for (int i = 0; i < size(); i++) {
                ecs.take().get();
            }
        }
        // The proxy is started only after every taken server start has finished, and it is skipped
        // when getWebProxy returns null.
        if (getWebProxy() != null) {
            getWebProxy().start();
        }
    }

    public void stopApplicationServers() throws Exception {
        // The null check makes a second stop skip this step; start builds a fresh thread each
        // time.
        if (pingThread != null) {
            pingThread.stop();
            pingThread = null;
        }

        if (applicationServers != null) {
            ExecutorService tpe = Executors.newFixedThreadPool(size());
            CompletionService<Object> ecs = getCompletionService(tpe);
            for (Ec2Server server1 : applicationServers) {
                if (server1 instanceof ElasticServer) {
                    final ElasticServer server = (ElasticServer) server1;
                    Callable<Object> call = new Callable<Object>() {
                        public Object call() throws Exception {
                            server.stop();
                            return null;
                        }
                    };
                    ecs.submit(call);
                }
            }
            tpe.shutdown();
            for (int i = 0; i < size(); i++) {
                ecs.take().get();
            }
        }
        // The proxy is stopped last, after the application servers have been waited for.
        if (getWebProxy() != null) {
            getWebProxy().stop();
        }
    }

    /**
     * Same fan-out as publishFile, but each server is given the module archive and name.
     */
    @Override
    public void publish(final File moduleArchive, final String moduleName)
            throws Exception {
        if (applicationServers != null) {
            ExecutorService tpe = Executors.newFixedThreadPool(size());
            CompletionService<Object> ecs = getCompletionService(tpe);
            for (Ec2Server server1 : applicationServers) {
                if (server1 instanceof ElasticServer) {
                    final ElasticServer server = (ElasticServer) server1;
                    Callable<Object> call = new Callable<Object>() {
                        public Object call() throws Exception {
                            server.publish(moduleArchive, moduleName);
                            return null;
                        }
                    };
                    ecs.submit(call);
                }
            }
            tpe.shutdown();
            for (int i = 0; i < size(); i++) {
                ecs.take().get();
            }
        }
    }

    /**
     * Reads the private web proxy field of the superclass via reflection.
     */
    private Ec2WebProxy getWebProxy() {
        Field webProxy;
        try {
            // Spring's findField searches the runtime class and then its superclasses for the
            // field. setAccessible allows the private value to be read. Reflection errors are
            // printed and yield null, which the callers check.
            webProxy = ReflectionUtils.findField(getClass(),
                    "webProxy");
            webProxy.setAccessible(true);
            return (Ec2WebProxy) webProxy.get(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

}
