package com.velrerix.server.ide.ec2.internal.core.command;

import static org.junit.Assert.assertEquals;

import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServerBehaviour;
import com.velrerix.server.ide.ec2.internal.core.Ide;
import com.velrerix.server.ide.runtime.internal.core.DeploymentIdentity;

import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.internal.Module;
import org.eclipse.wst.server.core.internal.ModuleFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent command line each command builds. */
public class ElasticClusterCommandLineTest {

    private static final String BASE = "/opt/springsource/springsource-dm-server-1.0.2.RELEASE";

    private static final String AGENT = "/usr/lib/jvm/java-6-sun-1.6.0.10/bin/java -cp " + BASE
            + "/com.velrerix.server.agent-1.0.2.RELEASE.jar com.velrerix.server.agent.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandLines() throws Exception {
        Module module = Ide.bundleProject(tmp.newFolder("greeter"));
        ElasticClusterServerBehaviour behaviour = new ElasticClusterServerBehaviour();
        Ide.cluster(tmp.newFolder("runtime"), 1, module, behaviour);
        DeploymentIdentity identity = new DeploymentIdentity("com.example.greeter 1.0.0");
        ModuleFile page = new ModuleFile(null, "index.html", new Path("pages"));

        assertEquals(AGENT + "Deploy file:" + BASE + "/stage/greeter", new ElasticClusterDeployCommand(behaviour, module).getCompleteCommand());
        assertEquals(AGENT + "Refresh file:" + BASE + "/stage/greeter com.example.web",
                new ElasticClusterRefreshCommand(behaviour, module, "com.example.web").getCompleteCommand());
        assertEquals(AGENT + "Update file:" + BASE + "/stage/greeter/pages/index.html com.example.greeter 1.0.0 com.example.web \"pages/index.html\"",
                new ElasticClusterUpdateCommand(behaviour, module, page, identity, "com.example.web", "pages/index.html").getCompleteCommand());
        assertEquals(AGENT + "Update file:" + BASE + "/stage/greeter/pages/index.html com.example.greeter 1.0.0 \"pages/index.html\"",
                new ElasticClusterUpdateCommand(behaviour, module, page, identity, null, "pages/index.html").getCompleteCommand());

        behaviour.getDeploymentIdentities().put(module.getId(), identity);
        ElasticClusterUndeployCommand undeploy = new ElasticClusterUndeployCommand(behaviour, module);
        undeploy.execute();
        assertEquals(AGENT + "Undeploy com.example.greeter 1.0.0", undeploy.getCompleteCommand());
        assertEquals(null, behaviour.getDeploymentIdentities().get(module.getId()));
    }
}
