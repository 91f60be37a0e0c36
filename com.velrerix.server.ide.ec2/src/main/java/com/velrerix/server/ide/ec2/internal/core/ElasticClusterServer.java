/*
 * Supplies a cluster server's settings from its stored attributes, with defaults, and the
 * deployment paths taken from the runtime's version handler. The path methods chain into each
 * other, from module directory to stage directory to runtime base directory to version handler to
 * runtime adapter, so each call resolves through the server's runtime at that moment.
 * createCluster packs region, security group, cluster size and main port into a
 * ClusterConfiguration.
 */
package com.velrerix.server.ide.ec2.internal.core;

import com.amazonaws.ec2.cluster.ClusterConfiguration;
import com.amazonaws.eclipse.wtp.ElasticCluster;
import com.velrerix.server.ide.ec2.core.IElasticClusterServerVersionHandler;
import com.velrerix.server.ide.runtime.internal.core.ServerRuntime;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.model.ModuleDelegate;

/**
 * A server made of a cluster of instances, each running the server installed at the version
 * handler's remote directory. Modules are unpacked under its <code>stage</code> directory.
 */
public class ElasticClusterServer extends ElasticCluster {

    /**
     * Returned as one comma-separated string whenever the staticFilenamePatterns attribute is
     * unset.
     */
    private static final String DEFAULT_STATIC_FILENAME_PATTERNS = "*.html,*.xhtml,*.css,*.js,*.jspx,*.jsp,*.gif,*.jpg,*.png,*.swf,*-flow.xml,*.properties,*.xml,!tomcat-server.xml,!web.xml";

    /**
     * Split on commas with no trimming, so the default gives [bundle, par, jst.web], while a
     * stored value "bundle, par" would give " par" with a leading space.
     */
    private static final String DEFAULT_ARTEFACT_ORDER = "bundle,par,jst.web";

    /**
     * The children of the last module of the path, as its module delegate reports them.
     */
    public IModule[] getChildModules(IModule[] module) {
        // The last element of the path is the module itself; an empty array throws
        // ArrayIndexOutOfBoundsException, and a module with no delegate yields no children.
        ModuleDelegate delegate = (ModuleDelegate) module[module.length - 1].loadAdapter(ModuleDelegate.class, null);
        return delegate == null ? new IModule[0] : delegate.getChildModules();
    }

    public ElasticClusterServer getConfiguration() {
        return this;
    }

    public List<String> getArtefactOrder() {
        // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from the
        // order.
        return Arrays.asList(getAttribute("artefactOrder", DEFAULT_ARTEFACT_ORDER).split(","));
    }

    public IPath getModuleDeployDirectory(IModule module) {
        // For a runtime base /opt/dm and a module named greeter, this gives /opt/dm/stage/greeter.
        return getServerDeployDirectory().append(getModuleDeploySubDirectory(module));
    }

    public IPath getModuleDeploySubDirectory(IModule module) {
        return new Path(module.getName());
    }

    public IPath getRuntimeBaseDirectory() {
        return getVersionHandler().getRuntimeBaseDirectory(getServer());
    }

    public IPath getServerDeployDirectory() {
        return getRuntimeBaseDirectory().append("stage");
    }

    public ServerRuntime getRuntime() {
        return (ServerRuntime) getServer().getRuntime().loadAdapter(ServerRuntime.class, null);
    }

    public IElasticClusterServerVersionHandler getVersionHandler() {
        return (IElasticClusterServerVersionHandler) getRuntime().getVersionHandler();
    }

    public ServerPort getMainPort() throws CoreException {
        // The port comes from the mainPort attribute and defaults to 8080.
        return new ServerPort("http", "HTTP", getAttribute("mainPort", 8080), "http");
    }

    public String getStaticFilenamePatterns() {
        return getAttribute("staticFilenamePatterns", DEFAULT_STATIC_FILENAME_PATTERNS);
    }

    /**
     * A cluster of this server's size in its security group and region, from the region's image.
     */
    public ServerCluster createCluster() throws CoreException {
        String region = getAttribute("region", "us-east-1");
        // Any region starting with "us", in any case, uses the US image, and every other region
        // uses the EU image; e.g. "US-EAST-1" picks getUsAmi and "eu-west-1" picks getEuAmi.
        String imageId = region.toLowerCase().startsWith("us") ? getVersionHandler().getUsAmi() : getVersionHandler().getEuAmi();
        ClusterConfiguration configuration = new ClusterConfiguration(getAttribute("securityGroup", "default"), region, imageId,
                getClusterSize(), getMainPort().getPort());
        return new ServerCluster(configuration, this);
    }
}
