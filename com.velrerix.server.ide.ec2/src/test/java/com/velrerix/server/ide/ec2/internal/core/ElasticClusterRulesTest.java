/*
 * Checks which deployer calls a publish makes, error handling on a failed upload, a launch
 * cancelled at once, the per-instance module URL, and runtime validation. The behaviour under test
 * returns the cluster field and a deployer that only records its calls into calls. setUp runs
 * before each test and builds a bundle project and a two-instance cluster server, then starts a
 * Cluster, so every publish has a running cluster. publish clears calls first and returns a copy,
 * so each assertion sees only that one publish's calls.
 */
package com.velrerix.server.ide.ec2.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.amazonaws.ec2.cluster.Cluster;
import com.amazonaws.ec2.cluster.ClusterConfiguration;
import com.velrerix.server.ide.runtime.core.IServerDeployer;
import com.velrerix.server.ide.runtime.internal.core.ServerRuntime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Module;
import org.eclipse.wst.server.core.internal.ModuleFile;
import org.eclipse.wst.server.core.internal.ModuleResourceDelta;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.IModuleFile;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What a publish asks of the deployer, a launch cancelled at once, the module's URL, and the runtime's installation check. */
public class ElasticClusterRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> calls = new ArrayList<String>();

    private Cluster cluster;

    private final ElasticClusterServerBehaviour behaviour = new ElasticClusterServerBehaviour() {
        @Override
        public Cluster getCluster() {
            return cluster;
        }

        @Override
        public IServerDeployer getServerDeployer() {
            // Formats the module name, plus the file name when a second argument is given. For
            // example, redeploy(greeter) records "redeploy greeter" and refreshStatic(greeter,
            // index.html) records "refresh greeter index.html".
            Function<Object[], String> record = a -> ((IModule) a[0]).getName() + (a.length > 1 ? " " + ((IModuleFile) a[1]).getName() : "");
            return Ide.stub(IServerDeployer.class, "redeploy", (Function<Object[], Object>) a -> calls.add("redeploy " + record.apply(a)),
                    "refreshStatic", (Function<Object[], Object>) a -> calls.add("refresh " + record.apply(a)),
                    "undeploy", (Function<Object[], Object>) a -> calls.add("undeploy " + ((IModule[]) a[0])[0].getName()));
        }
    };

    private Module module;

    private Server server;

    @Before
    public void setUp() throws Exception {
        module = Ide.bundleProject(tmp.newFolder("greeter"));
        server = Ide.cluster(tmp.newFolder("runtime"), 2, behaviour, module);
        cluster = new Cluster(new ClusterConfiguration("default", "us-east-1", "ami-60b55309", 2, 8080));
        cluster.start(null);
    }

    @Test
    public void publishChoosesRedeployStaticRefreshOrUndeploy() throws Exception {
        // The server is not started yet, so even a full publish of a changed module makes no
        // deployer call.
        assertEquals(Arrays.asList(), publish(IServer.PUBLISH_FULL, ServerBehaviourDelegate.CHANGED));
        server.setServerState(IServer.STATE_STARTED);
        assertEquals(Arrays.asList("redeploy greeter"), publish(IServer.PUBLISH_FULL, ServerBehaviourDelegate.CHANGED));
        server.setPublishedResourceDelta(module, changed("index.html", "<html/>"));
        // When the only change is a static HTML file, just that file is refreshed.
        assertEquals(Arrays.asList("refresh greeter index.html"), publish(IServer.PUBLISH_INCREMENTAL, ServerBehaviourDelegate.CHANGED));
        server.setPublishedResourceDelta(module, changed("index.html", "<html/>"), changed("Greeter.class", ""));
        // A class file changed alongside the HTML forces a full redeploy.
        assertEquals(Arrays.asList("redeploy greeter"), publish(IServer.PUBLISH_INCREMENTAL, ServerBehaviourDelegate.CHANGED));
        // XML is static unless it is Spring configuration: the beans namespace, or one with a handler on the project's class path.
        server.setPublishedResourceDelta(module, changed("beans.xml", "<beans xmlns=\"http://www.springframework.org/schema/beans\"/>"));
        assertEquals(Arrays.asList("redeploy greeter"), publish(IServer.PUBLISH_INCREMENTAL, ServerBehaviourDelegate.CHANGED));
        server.setPublishedResourceDelta(module, changed("data.xml", "<data xmlns=\"urn:example:data\"/>"));
        // XML in a namespace other than beans, with no handler mapped for it, counts as static.
        assertEquals(Arrays.asList("refresh greeter data.xml"), publish(IServer.PUBLISH_INCREMENTAL, ServerBehaviourDelegate.CHANGED));
        // Colons are escaped as in properties files; the mapping gives data.xml's namespace a
        // handler on the project's output path.
        Ide.write(new File(module.getProject().getLocation().toFile(), "bin/META-INF/spring.handlers"),
                "urn\\:example\\:data=org.springframework.beans.factory.xml.UtilNamespaceHandler");
        // No new delta is set, so the same data.xml change is published again and now counts as
        // Spring configuration.
        assertEquals(Arrays.asList("redeploy greeter"), publish(IServer.PUBLISH_INCREMENTAL, ServerBehaviourDelegate.CHANGED));
        assertEquals(Arrays.asList("undeploy greeter"), publish(IServer.PUBLISH_INCREMENTAL, ServerBehaviourDelegate.REMOVED));
    }

    @Test
    public void failedUploadToAStartedServerIsReturnedAndTheModuleStaysUnpublished() throws Exception {
        // Replaced after setUp's cluster; getCluster returns this one, whose upload always fails.
        cluster = new Cluster(new ClusterConfiguration("default", "us-east-1", "ami-60b55309", 2, 8080)) {
            @Override
            public void publish(File moduleArchive, String moduleName) throws Exception {
                throw new IOException("Connection reset");
            }
        };
        server.setServerState(IServer.STATE_STARTED);
        CoreException e = assertThrows(CoreException.class, () -> publish(IServer.PUBLISH_FULL, ServerBehaviourDelegate.CHANGED));
        // The failure comes back as the first child of the exception's status, with the
        // IOException's message after a fixed prefix.
        assertEquals("Unable to publish to cluster: Connection reset", e.getStatus().getChildren()[0].getMessage());
        // The module's publish state is left unknown rather than marked published.
        assertEquals(IServer.PUBLISH_STATE_UNKNOWN, server.getModulePublishState(new IModule[] { module }));
    }

    @Test
    public void firstLaunchCancelledAtTheStartLeavesTheServerStopped() throws Exception {
        ElasticClusterServerBehaviour fresh = new ElasticClusterServerBehaviour();
        // Uses a fresh behaviour and server, so nothing from setUp's started cluster carries over.
        Server stopped = Ide.cluster(tmp.newFolder("other"), 2, fresh, module);
        NullProgressMonitor cancelled = new NullProgressMonitor();
        // The monitor is cancelled before launch is called, so launch must leave the server
        // stopped.
        cancelled.setCanceled(true);
        fresh.launch(Ide.stub(ILaunch.class, "getLaunchMode", "run"), cancelled);
        assertEquals(IServer.STATE_STOPPED, stopped.getServerState());
    }

    @Test
    public void moduleRootUrlBypassingTheProxyIsTheInstance() throws Exception {
        // Passing true gives the URL on an instance's own host and port rather than the cluster's
        // address.
        assertEquals("http://i-00000001.cloud.invalid:8080/greeter/", behaviour.getModuleRootURL(module, true).toString());
    }

    @Test
    public void installationWithLibVersionIsRefused() throws Exception {
        File runtimeDir = server.getRuntime().getLocation().toFile();
        ServerRuntime runtime = (ServerRuntime) server.getRuntime().loadAdapter(ServerRuntime.class, null);
        assertEquals(IStatus.OK, runtime.validate().getSeverity());
        // Writing lib/.version is enough on its own to turn the earlier OK validation into an
        // error.
        Ide.write(new File(runtimeDir, "lib/.version"), "2.0");
        IStatus status = runtime.validate();
        assertEquals(IStatus.ERROR, status.getSeverity());
        assertEquals(".version file in lib directory exists. Make sure to point to a dm Server 1.0 installation.", status.getMessage());
    }

    private List<String> publish(int kind, int deltaKind) throws Exception {
        calls.clear();
        // The operation runs with a null monitor and null info, as in the example test.
        new ElasticClusterServerPublishOperation(behaviour, kind, new IModule[] { module }, deltaKind).execute(null, null);
        return new ArrayList<String>(calls);
    }

    /** The project's file with the content, changed. */
    private IModuleResourceDelta changed(String name, String content) throws IOException {
        File file = new File(module.getProject().getLocation().toFile(), "src/" + name);
        Ide.write(file, content);
        // The delta names the file with an empty relative path and marks it CHANGED; the caller
        // attaches it to the module with setPublishedResourceDelta.
        return new ModuleResourceDelta(new ModuleFile(Ide.file(module.getProject(), file), name, Path.EMPTY), IModuleResourceDelta.CHANGED);
    }
}
