/*
 * Drives the adapter end to end as the IDE would. It starts the plug-in and builds a runtime
 * folder holding a library bundle, a bundle project, and a web project that uses a utility
 * project. It then creates a two-instance cluster server, launches it, publishes, reads the module
 * URL, removes the module and stops. Finally it prints the EC2 client's journal, each instance's
 * journal and the state history, then asserts the security rules, the states, the URL, the single
 * debug target and the order of commands every instance received.
 */
package com.velrerix.server.ide.ec2.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.ec2.cluster.Ec2Server;
import com.amazonaws.ec2.model.RunningInstance;
import com.amazonaws.eclipse.ec2.CheckIpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Module;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.PublishOperation;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example: a user's cluster of two instances with a bundle project and a web project is launched, published to,
 * deployed, pinged, undeployed and stopped, as Eclipse drives the adapter. It prints what the cloud
 * stand-in recorded and the server states the adapter set.
 */
public class ElasticClusterExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launchPublishUndeployStop() throws Exception {
        Ide.startPlugin();
        File runtimeDir = tmp.newFolder("runtime");
        Ide.write(new File(runtimeDir, "repository/bundles/usr/com.example.lib.jar"), "library");
        Module module = Ide.bundleProject(tmp.newFolder("greeter"));
        // A web project using a utility project: the utility is published as a jar in the web module's WEB-INF/lib.
        IProject util = Ide.project(tmp.newFolder("util"), null);
        Ide.write(new File(util.getLocation().toFile(), "src/messages.properties"), "greeting=Hello");
        IProject shop = Ide.project(tmp.newFolder("shop"), null, "jst.web");
        Ide.write(new File(shop.getLocation().toFile(), "src/index.html"), "<html>Shop</html>");
        ElasticClusterServerBehaviour behaviour = new ElasticClusterServerBehaviour();
        Server server = Ide.cluster(runtimeDir, 2, behaviour, module, Ide.module("jst.web", shop, Ide.module("jst.utility", util)));

        // The user starts the server.
        List<IDebugTarget> targets = new ArrayList<IDebugTarget>();
        Ide.launch(server, Ide.stub(ILaunch.class, "getLaunchMode", "run", "addDebugTarget", (java.util.function.Function<Object[], Object>) a -> targets.add((IDebugTarget) a[0])));
        // The framework publishes the changed module, the user asks for its page, then removes it and stops the server.
        publish(server, IServer.PUBLISH_FULL, module, ServerBehaviourDelegate.CHANGED);
        // The URL is read between the two publishes, while the module is still deployed.
        String url = String.valueOf(behaviour.getModuleRootURL(module));
        publish(server, IServer.PUBLISH_INCREMENTAL, module, ServerBehaviourDelegate.REMOVED);
        behaviour.stop(false);

        List<String> cloud = behaviour.getCluster().getEc2Client().getJournal();
        print("cloud", cloud);
        List<Ec2Server> servers = ((ServerCluster) behaviour.getCluster()).getApplicationServers();
        for (Ec2Server s : servers) {
            print(s.getInstance().getInstanceId() + " (" + s.getInstance().getInstanceState() + ")", s.getInstance().getJournal());
        }
        List<String> states = new ArrayList<String>();
        for (int state : server.getStateHistory()) {
            // A state number indexes this list, matching the IServer constants: 0 unknown, 1
            // starting, 2 started, 3 stopping, 4 stopped.
            states.add(Arrays.asList("UNKNOWN", "STARTING", "STARTED", "STOPPING", "STOPPED").get(state));
        }
        System.out.println("server states: " + states + "\nmodule URL: " + url);

        String netmask = new CheckIpUtils().lookupNetmask();
        // Ports 22 and 8000 are opened only to the netmask looked up for this machine, while 8080
        // is opened to any address.
        assertTrue(cloud.containsAll(Arrays.asList("authorize ingress default tcp 22-22 from " + netmask,
                "authorize ingress default tcp 8000-8000 from " + netmask, "authorize ingress default tcp 8080-8080 from 0.0.0.0/0")));
        // No STOPPING entry is expected between STARTED and STOPPED.
        assertEquals(Arrays.asList("STARTING", "STARTED", "STOPPED"), states);
        assertEquals("http://" + behaviour.getCluster().getIp() + ":8080/greeter/", url);
        assertEquals(1, targets.size());
        String base = "/opt/springsource/springsource-dm-server-1.0.2.RELEASE";
        String agent = "/usr/lib/jvm/java-6-sun-1.6.0.10/bin/java -cp " + base + "/com.velrerix.server.agent-1.0.2.RELEASE.jar com.velrerix.server.agent.";
        for (Ec2Server s : servers) {
            RunningInstance instance = s.getInstance();
            // Only prefixes are matched, so varying tails such as temporary archive names do not
            // matter. The order runs: install, replace the repository, start up, copy the agent,
            // ping, unpack both modules, deploy both, refresh, undeploy, remove the stage folder,
            // shut down.
            assertInOrder(instance.getJournal(), "ssh cd /root | ./install --I_accept_the_license",
                    "ssh rm -rf " + base + "/repository/bundles/usr/*; /usr/bin/unzip -o -q /tmp/repository-",
                    "ssh JAVA_HOME=/usr/lib/jvm/java-6-sun-1.6.0.10 exec " + base + "/bin/startup.sh >> ",
                    "scp com.velrerix.server.agent-1.0.2.RELEASE.jar -> " + base + "/com.velrerix.server.agent-1.0.2.RELEASE.jar",
                    "ssh " + agent + "Ping ", "ssh mkdir -p " + base + "/stage/greeter | /usr/bin/unzip -o -q /tmp/greeter-",
                    "ssh mkdir -p " + base + "/stage/shop | /usr/bin/unzip -o -q /tmp/shop-",
                    "ssh " + agent + "Deploy file:" + base + "/stage/greeter", "ssh " + agent + "Deploy file:" + base + "/stage/shop",
                    "ssh " + agent + "Refresh file:" + base + "/stage/greeter com.example.greeter",
                    "ssh " + agent + "Undeploy com.example.greeter 1.0.0", "ssh rm -rf " + base + "/stage/greeter",
                    "ssh JAVA_HOME=/usr/lib/jvm/java-6-sun-1.6.0.10 " + base + "/bin/shutdown.sh");
            // The utility project must appear as a jar under the web module's WEB-INF/lib on each
            // instance.
            assertTrue(instance.getFiles().containsKey(base + "/stage/shop/WEB-INF/lib/util.jar"));
            assertEquals("terminated", instance.getInstanceState());
        }
    }

    /**
     * Wraps the single module as a one-element path with one delta kind, then runs every returned
     * operation with a null monitor and null info.
     */
    private static void publish(Server server, int kind, IModule module, int deltaKind) throws Exception {
        for (PublishOperation operation : new ElasticClusterServerPublishTask().getTasks(server, kind,
                Arrays.asList(new IModule[][] { { module } }), Arrays.asList(deltaKind))) {
            operation.execute(null, null);
        }
    }

    /**
     * Scans forward only, skipping lines that do not match, and at++ after a match stops one line
     * from matching two prefixes. For journal [a1, x, b1] and prefixes a, b, a matches index 0 and
     * b matches index 2; for prefixes b, a the check fails on a.
     */
    private static void assertInOrder(List<String> journal, String... prefixes) {
        int at = 0;
        for (String prefix : prefixes) {
            while (at < journal.size() && !journal.get(at).startsWith(prefix)) {
                at++;
            }
            assertTrue("missing, in order: " + prefix, at++ < journal.size());
        }
    }

    private static void print(String title, List<String> lines) {
        System.out.println("== " + title);
        for (String line : lines) {
            System.out.println("   " + line);
        }
    }
}
