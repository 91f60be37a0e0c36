/*
 * Reads the servlet container's settings from a config tree named tomcat. Each key is looked up as
 * tomcat:<key> on every call, with no caching. String settings come back as stored, and path
 * settings are resolved against the server home directory read once at construction. Thread pool
 * sizes are read as ints. Connectors and listeners come back as fresh lists of string maps, built
 * by walking the tree's list nodes.
 */
package com.velrerix.server.servlet.tomcat.internal;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ConfigTree;
import com.velrerix.server.config.core.ConfigTreeFactory;
import com.velrerix.server.config.core.ListConfigNode;
import com.velrerix.server.config.core.MapConfigNode;
import com.velrerix.server.config.core.ScalarConfigNode;
import com.velrerix.server.servlet.tomcat.TomcatServletContainerConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * The <code>tomcat</code> configuration: <code>config/tomcat.config</code>, else this bundle's
 * <code>/META-INF/tomcat.config</code>. Directories and files are relative to the server home.
 */
public final class StandardTomcatServletContainerConfiguration implements TomcatServletContainerConfiguration {

    /**
     * This is both the config tree's name and the prefix of every key, so "tomcat:workDir" names
     * the work directory setting.
     */
    private static final String CONFIG_NAME = "tomcat";

    private final ConfigTree configTree;

    private final String homeDirectory;

    public StandardTomcatServletContainerConfiguration(ConfigTreeFactory configTreeFactory, BundleContext bundleContext,
        BootstrapConfiguration bootstrapConfiguration) {
        this.configTree = configTreeFactory.createConfigTree(CONFIG_NAME, bundleContext);
        this.homeDirectory = bootstrapConfiguration.getHomeDirectory();
    }

    public String getName() {
        return getString("name");
    }

    public String getHostName() {
        return getString("hostName");
    }

    public String getJvmRoute() {
        return getString("jvmRoute");
    }

    public String getConfigDir() {
        return getPath("configDir");
    }

    public String getWorkDir() {
        return getPath("workDir");
    }

    public String getApplicationDir() {
        return getPath("applicationDir");
    }

    public String getAccessLogDir() {
        return getPath("accessLogDir");
    }

    public String getAccessLogFormat() {
        return getString("accessLogFormat");
    }

    public String getTomcatUsersXml() {
        return getPath("tomcatUsersXml");
    }

    public String getDefaultWebXml() {
        return getPath("defaultWebXml");
    }

    public String getDefaultContextXml() {
        return getPath("defaultContextXml");
    }

    public int getThreadPoolMinSize() {
        return this.configTree.getIntValue(CONFIG_NAME + ":threadPool.minSize");
    }

    public int getThreadPoolMaxSize() {
        return this.configTree.getIntValue(CONFIG_NAME + ":threadPool.maxSize");
    }

    public int getThreadPoolKeepAlivePeriod() {
        return this.configTree.getIntValue(CONFIG_NAME + ":threadPool.keepAlivePeriod");
    }

    public List<Map<String, String>> getConnectors() {
        return getMaps("connectors");
    }

    public List<Map<String, String>> getListeners() {
        return getMaps("listeners");
    }

    /**
     * No cluster is configured.
     */
    public Map<String, ? extends Object> getCluster() {
        return Collections.emptyMap();
    }

    private String getString(String key) {
        return this.configTree.getStringValue(CONFIG_NAME + ":" + key);
    }

    /**
     * The stored value is taken as a child of the home directory: with home /srv/server and
     * workDir set to work, the result is /srv/server/work.
     */
    private String getPath(String key) {
        return new File(this.homeDirectory, getString(key)).getAbsolutePath();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, String>> getMaps(String key) {
        // The node under the key must be a list whose elements are map nodes of scalar values; any
        // other shape fails with a ClassCastException from the casts here and below.
        ListConfigNode<ConfigNode> list = (ListConfigNode<ConfigNode>) this.configTree.getConfigPoint(CONFIG_NAME).getRootNode().getNode(
            Collections.singletonList(key));
        List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
        for (ConfigNode node : list.getNodes()) {
            MapConfigNode mapNode = (MapConfigNode) node;
            Map<String, String> map = new HashMap<String, String>();
            for (String mapKey : mapNode.getKeys()) {
                // Each scalar becomes text, so a list entry with protocol HTTP/1.1 and port 8080
                // becomes a map of "protocol" to "HTTP/1.1" and "port" to "8080".
                map.put(mapKey, ((ScalarConfigNode) mapNode.getNode(mapKey)).getValue().toString());
            }
            maps.add(map);
        }
        // A new list is built on each call, so callers may change it without touching the tree.
        return maps;
    }
}
