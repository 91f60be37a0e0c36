/*
 * Each test builds projects in a temporary folder through Ide, usually starts the plug-ins, makes
 * a cluster server on a runtime folder, launches it, then drives a command, a publish operation or
 * the deployer, and stops the behaviour. The checks read what the cluster recorded: the ssh and
 * scp lines in the first instance's journal, the files copied to it, and the ingress rules in the
 * cloud client's journal. Other checks cover the complete command lines that commands build, the
 * behaviour's map of deployment identities, a module's state, what was printed to standard error,
 * and threads left running.
 */
package com.velrerix.server.ide.ec2.internal.core.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazonaws.ec2.cluster.Ec2Server;
import com.amazonaws.eclipse.ec2.CheckIpUtils;
import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServer;
import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServerBehaviour;
import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServerPublishOperation;
import com.velrerix.server.ide.ec2.internal.core.ElasticServer;
import com.velrerix.server.ide.ec2.internal.core.Ide;
import com.velrerix.server.ide.ec2.internal.core.ServerCluster;
import com.velrerix.server.ide.runtime.core.ServerCorePlugin;
import com.velrerix.server.ide.runtime.internal.core.DeploymentIdentity;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Module;
import org.eclipse.wst.server.core.internal.ModuleFile;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent command line each command builds; what a launch, the deployer, a publish and the Admin command send to a
 * cluster, and report; and the threads they leave.
 */
public class ElasticClusterCommandLineTest {

    /**
     * The remote install folder that every expected path is built under; a project is staged under
     * BASE/stage/ followed by its project name, for example BASE + "/stage/greeter".
     */
    private static final String BASE = "/opt/springsource/springsource-dm-server-1.0.2.RELEASE";

    /**
     * Every agent command line starts with this prefix, and the command's class name follows it
     * with no space, so a ping is sent as AGENT + "Ping ".
     */
    private static final String AGENT = "/usr/lib/jvm/java-6-sun-1.6.0.10/bin/java -cp " + BASE
            + "/com.velrerix.server.agent-1.0.2.RELEASE.jar com.velrerix.server.agent.";

    /**
     * Gives each test a fresh folder, deleted afterwards, so projects and runtime folders never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandLines() throws Exception {
        // This test neither starts the plug-ins nor launches: it checks only the strings that
        // commands build and the identity map that undeploy changes.
        Module module = Ide.bundleProject(tmp.newFolder("greeter"));
        ElasticClusterServerBehaviour behaviour = new ElasticClusterServerBehaviour();
        Ide.cluster(tmp.newFolder("runtime"), 1, behaviour, module);
        DeploymentIdentity identity = new DeploymentIdentity("com.example.greeter 1.0.0");
        // The file has a null workspace file, the name index.html and the module path pages, so
        // the update's source becomes BASE/stage/greeter/pages/index.html: the stage folder of the
        // greeter project, then the path, then the name.
        ModuleFile page = new ModuleFile(null, "index.html", new Path("pages"));

        // With a target bundle name, the line carries the identity as symbolic name and version,
        // then the target name, then the quoted target path.
        assertEquals(AGENT + "Update file:" + BASE + "/stage/greeter/pages/index.html com.example.greeter 1.0.0 com.example.web \"pages/index.html\"",
                new ElasticClusterUpdateCommand(behaviour, module, page, identity, "com.example.web", "pages/index.html").getCompleteCommand());
        // With a null target bundle name, nothing takes its place: the quoted path follows the
        // identity directly.
        assertEquals(AGENT + "Update file:" + BASE + "/stage/greeter/pages/index.html com.example.greeter 1.0.0 \"pages/index.html\"",
                new ElasticClusterUpdateCommand(behaviour, module, page, identity, null, "pages/index.html").getCompleteCommand());

        // Seeds an entry under the module's id so that the undeploy has something to remove; the
        // assertion then expects get to return null.
        behaviour.getDeploymentIdentities().put(module.getId(), identity);
        new ElasticClusterUndeployCommand(behaviour, module).execute();
        assertEquals(null, behaviour.getDeploymentIdentities().get(module.getId()));
    }

    @Test
    public void deployOrderChildRefreshAndConnectorBeforeAdmin() throws Exception {
        // The plug-ins must be started because the connector bundle's URI comes from
        // ServerCorePlugin.getDefault().
        Ide.startPlugin();
        IModule a = Ide.module("bundle", Ide.project(tmp.newFolder("a"), "Bundle-SymbolicName: com.example.a\n"));
        IModule b = Ide.module("bundle", Ide.project(tmp.newFolder("b"), "Bundle-SymbolicName: com.example.b\n"));
        // A PAR project store, made with the PAR facet, whose module has the two bundle modules a
        // and b as children; its manifest names it with Application-SymbolicName.
        Module par = Ide.module("par", Ide.project(tmp.newFolder("store"), "Application-SymbolicName: com.example.store\n", "com.velrerix.server.par"), a, b);
        ElasticClusterServerBehaviour behaviour = new ElasticClusterServerBehaviour();
        Server server = Ide.cluster(tmp.newFolder("runtime"), 1, behaviour, par, Ide.bundleProject(tmp.newFolder("greeter")));
        // Ide.launch polls for at most about 10 seconds (100 polls of 100 ms each) until the
        // server reports STATE_STARTED.
        Ide.launch(server, Ide.stub(ILaunch.class, "getLaunchMode", "run"));

        // Of the PAR's children, b changed since it was last published and a did not.
        server.setModulePublishState(new IModule[] { par, a }, IServer.PUBLISH_STATE_NONE);
        // With par and a marked as published, the redeploy is expected to send a single Refresh of
        // the store stage naming com.example.b, and no full Deploy.
        behaviour.getServerDeployer().redeploy(par);
        // The stand-in's agent prints no bundles for Admin.
        assertThrows(EOFException.class, () -> new ElasticClusterAdminServerCommand(behaviour).execute());
        // Before Admin fails, the connector jar has been deployed, and its identity is stored
        // under the connector URI's string rather than under a module id.
        assertEquals("com.velrerix.server.management.remote", behaviour.getDeploymentIdentities()
                .get(ServerCorePlugin.getDefault().getConnectorBundleUri().toString()).getSymbolicName());
        behaviour.stop(true);

        List<String> sent = new ArrayList<String>();
        // Keeps only the agent ssh lines and the scp of the management jar, and shortens the AGENT
        // prefix to "agent." so the expected list stays readable.
        for (String line : ((ServerCluster) behaviour.getCluster()).getApplicationServers().get(0).getInstance().getJournal()) {
            if (line.startsWith("ssh " + AGENT) || line.startsWith("scp com.velrerix.server.management")) {
                sent.add(line.replace(AGENT, "agent."));
            }
        }
        // The connector jar is copied to the root of BASE, not into the stage folder.
        String connector = BASE + "/com.velrerix.server.management.remote.jar";
        // Expected order: the launch pings first, then deploys greeter and store, but not a or b
        // on their own; the redeploy refreshes b; Admin first copies and deploys the connector,
        // then sends Admin.
        assertEquals(Arrays.asList("ssh agent.Ping ", "ssh agent.Deploy file:" + BASE + "/stage/greeter", "ssh agent.Deploy file:" + BASE + "/stage/store",
                "ssh agent.Refresh file:" + BASE + "/stage/store com.example.b", "scp com.velrerix.server.management.remote.jar -> " + connector,
                "ssh agent.Deploy file:" + connector, "ssh agent.Admin "), sent);
    }

    @Test
    public void theClusterAndItsCommandsLeaveNoThreadsBehind() throws Exception {
        // A snapshot of the threads alive before the plug-ins start, so that only threads created
        // by this test are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Ide.startPlugin();
        Module web = webModuleWithUtility();
        ElasticClusterServerBehaviour behaviour = new ElasticClusterServerBehaviour();
        // Uses a cluster of two, so that commands run against more than one instance.
        Server server = Ide.cluster(tmp.newFolder("runtime"), 2, behaviour, web);
        Ide.launch(server, Ide.stub(ILaunch.class, "getLaunchMode", "run"));
        new ElasticClusterServerPublishOperation(behaviour, IServer.PUBLISH_FULL, new IModule[] { web }, ServerBehaviourDelegate.CHANGED).execute(null, null);
        behaviour.stop(true);

        // Each new non-daemon thread gets up to 5 seconds to end, and the assertion fails with its
        // name if it is still alive; daemon threads are not checked.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void aWebModuleListedBeforeABundleGetsItsOwnChildJar() throws Exception {
        Ide.startPlugin();
        ElasticClusterServerBehaviour behaviour = new ElasticClusterServerBehaviour();
        // The web module is listed before the bundle module.
        Server server = Ide.cluster(tmp.newFolder("runtime"), 1, behaviour, webModuleWithUtility(), Ide.bundleProject(tmp.newFolder("greeter")));
        Ide.launch(server, Ide.stub(ILaunch.class, "getLaunchMode", "run"));
        behaviour.stop(true);

        // The utility child is pushed as a jar named after its project, util.jar, into the web
        // stage's WEB-INF/lib folder.
        assertTrue(((ServerCluster) behaviour.getCluster()).getApplicationServers().get(0).getInstance().getFiles()
                .containsKey(BASE + "/stage/shop/WEB-INF/lib/util.jar"));
    }

    @Test
    public void aWebModuleWithAChildRemovedFromTheServerStaysUndeployed() throws Exception {
        Ide.startPlugin();
        Module web = webModuleWithUtility();
        ElasticClusterServerBehaviour behaviour = new ElasticClusterServerBehaviour();
        Server server = Ide.cluster(tmp.newFolder("runtime"), 1, behaviour, web);
        Ide.launch(server, Ide.stub(ILaunch.class, "getLaunchMode", "run"));
        // An incremental publish with the REMOVED kind stands for the module's child being taken
        // off the server.
        new ElasticClusterServerPublishOperation(behaviour, IServer.PUBLISH_INCREMENTAL, new IModule[] { web }, ServerBehaviourDelegate.REMOVED).execute(null, null);
        behaviour.stop(true);

        List<String> journal = ((ServerCluster) behaviour.getCluster()).getApplicationServers().get(0).getInstance().getJournal();
        // The slice starts at the removal of the shop stage folder; if no such line exists,
        // indexOf gives -1 and subList throws, which fails the test.
        List<String> afterUndeploy = journal.subList(journal.indexOf("ssh rm -rf " + BASE + "/stage/shop"), journal.size());
        assertFalse(afterUndeploy.contains("ssh " + AGENT + "Deploy file:" + BASE + "/stage/shop"));
        // After removal, the module must report STATE_STOPPED rather than started.
        assertEquals(IServer.STATE_STOPPED, server.getModuleState(new IModule[] { web }));
    }

    @Test
    public void failedPushesOfAModuleAndItsChildJarAreReported() throws Exception {
        Ide.startPlugin();
        Module web = webModuleWithUtility();
        ElasticClusterServerBehaviour behaviour = new ElasticClusterServerBehaviour();
        Server server = Ide.cluster(tmp.newFolder("runtime"), 1, behaviour, web);
        Ide.launch(server, Ide.stub(ILaunch.class, "getLaunchMode", "run"));

        // The instance can no longer be reached for copies.
        List<Ec2Server> servers = ((ServerCluster) behaviour.getCluster()).getApplicationServers();
        // Replaces the first application server with one on the same instance whose publish and
        // publishFile both throw, so that every push of an archive or a single file fails.
        servers.set(0, new ElasticServer((ElasticClusterServer) server.loadAdapter(ElasticClusterServer.class, null), servers.get(0).getInstance()) {
            @Override
            public void publish(File archiveFile, String path) throws Exception {
                throw new IOException("Connection reset");
            }

            @Override
            public void publishFile(File f, String remotePath) throws Exception {
                throw new IOException("Connection reset");
            }
        });
        // The workbench's status handling shows on standard error.
        PrintStream err = System.err;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // Standard error is captured with autoflush, and the finally block restores it even when
        // deploy throws.
        System.setErr(new PrintStream(shown, true));
        try {
            behaviour.getServerDeployer().deploy(web);
        } finally {
            System.setErr(err);
        }
        behaviour.stop(true);

        // \R splits on any line break. Two lines are expected, one for each failed push: the
        // module itself and its child jar.
        String[] lines = shown.toString().split("\\R");
        assertEquals(2, lines.length);
        for (String line : lines) {
            // Each report must carry the plug-in id, code 0 and the IOException's message, wrapped
            // as "Unable to publish to cluster".
            assertTrue(line, line.startsWith("Status ERROR: com.velrerix.server.ide.aws.core code=0 Unable to publish to cluster: java.io.IOException: Connection reset"));
        }
    }

    @Test
    public void outsideTheUsRegionsSshAndDebugAreOpenedToTheCallerAlone() throws Exception {
        Ide.startPlugin();
        ElasticClusterServerBehaviour behaviour = new ElasticClusterServerBehaviour();
        Server server = Ide.cluster(tmp.newFolder("runtime"), 1, behaviour, Ide.bundleProject(tmp.newFolder("greeter")));
        // A region outside the US regions, set before the launch so that the launch reads it.
        server.setAttribute("region", "eu-west-1");
        Ide.launch(server, Ide.stub(ILaunch.class, "getLaunchMode", "run"));
        behaviour.stop(true);

        // The caller's own netmask, looked up the same way the launch is expected to look it up.
        String netmask = new CheckIpUtils().lookupNetmask();
        List<String> cloud = behaviour.getCluster().getEc2Client().getJournal();
        // Port 22 (ssh) and port 8000 must each be authorized from the caller's netmask only.
        assertTrue(cloud.containsAll(Arrays.asList("authorize ingress default tcp 22-22 from " + netmask,
                "authorize ingress default tcp 8000-8000 from " + netmask)));
        assertFalse(cloud.contains("authorize ingress default tcp 22-22 from 0.0.0.0/0"));
        assertFalse(cloud.contains("authorize ingress default tcp 8000-8000 from 0.0.0.0/0"));
    }

    /** A web project using a utility project, as in the example. */
    private Module webModuleWithUtility() throws IOException {
        // The util project has no manifest and no facets; the shop project has only the web facet.
        // The result is a jst.web module for shop whose one child is a jst.utility module for
        // util.
        IProject util = Ide.project(tmp.newFolder("util"), null);
        Ide.write(new File(util.getLocation().toFile(), "src/messages.properties"), "greeting=Hello");
        IProject shop = Ide.project(tmp.newFolder("shop"), null, "jst.web");
        Ide.write(new File(shop.getLocation().toFile(), "src/index.html"), "<html>Shop</html>");
        return Ide.module("jst.web", shop, Ide.module("jst.utility", util));
    }
}
