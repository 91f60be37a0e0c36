/*
 * Parses a JSON config file into config points, one per top-level key, each holding a node tree
 * built by JsonConfigNodeFactory, and keeps them in file order. Validators are attached by point
 * name afterwards and run together by validate, and single points can be published as OSGi
 * services. The typed lookups split a path such as 'deployer:timeouts.start' at the first colon
 * into a point name and dotted keys, and throw FatalConfigurationException when no scalar is found
 * there.
 */
package com.velrerix.server.config.core.internal;

import com.velrerix.json.parser.AntlrJSONParser;
import com.velrerix.json.parser.MapNode;
import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ConfigPoint;
import com.velrerix.server.config.core.ConfigTree;
import com.velrerix.server.config.core.FatalConfigurationException;
import com.velrerix.server.config.core.ScalarConfigNode;
import com.velrerix.server.config.core.internal.validate.ConfigValidator;

import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * A configuration tree read from a JSON file: each top-level key names a config point whose value is a map.
 */
final class JsonConfigTree implements ConfigTree {

    /**
     * Used in the message of a failed lookup.
     */
    private final URL url;

    /**
     * LinkedHashMap keeps the points in the file's key order, which getConfigPointNames and
     * toString follow.
     */
    private final Map<String, StandardConfigPoint> configPoints = new LinkedHashMap<String, StandardConfigPoint>();

    /**
     * One validator per point name; setting a second for the same name replaces the first.
     */
    private final Map<String, ConfigValidator> validators = new LinkedHashMap<String, ConfigValidator>();

    JsonConfigTree(URL url) {
        this.url = url;
        MapNode document;
        try {
            // The cast sits inside the try, so a file whose top level is not a JSON object also
            // becomes this fatal error naming the file.
            document = (MapNode) new AntlrJSONParser().parse(url);
        } catch (Exception e) {
            throw new FatalConfigurationException("Server configuration file '" + url + "' does not parse", e);
        }
        for (String name : document.getKeys()) {
            StandardConfigPoint configPoint = new StandardConfigPoint(name);
            // The root node is built with the point as its parent, so paths below it start from
            // the point name.
            configPoint.setRootNode(JsonConfigNodeFactory.createConfigNode(configPoint, (MapNode) document.getNode(name)));
            this.configPoints.put(name, configPoint);
        }
    }

    Iterable<String> getConfigPointNames() {
        return this.configPoints.keySet();
    }

    void setConfigPointValidator(String name, ConfigValidator validator) {
        this.validators.put(name, validator);
    }

    /**
     * Publishes the named config point as a {@link ConfigPoint} service, with its name as property
     * <code>configPoint</code>.
     */
    void registerConfigPointService(String name, BundleContext context) {
        Hashtable<String, String> properties = new Hashtable<String, String>();
        properties.put("configPoint", name);
        context.registerService(ConfigPoint.class.getName(), this.configPoints.get(name), properties);
    }

    public ConfigPoint getConfigPoint(String name) {
        return this.configPoints.get(name);
    }

    /**
     * Validates every config point that has a validator; every violation is logged, so all points are checked.
     */
    boolean validate() {
        boolean valid = true;
        for (Map.Entry<String, ConfigValidator> entry : this.validators.entrySet()) {
            // valid is only ever cleared, never returned early, so every later validator still
            // runs and logs its own violations.
            if (!entry.getValue().validate(this.configPoints.get(entry.getKey()).getRootNode())) {
                valid = false;
            }
        }
        return valid;
    }

    public String getStringValue(String path) {
        return getScalar(path).getValue();
    }

    public int getIntValue(String path) {
        // Parses the scalar's text, so a JSON number and numeric text both work, e.g. 65534 gives
        // 65534; anything else throws NumberFormatException.
        return Integer.parseInt(getScalar(path).getValue().toString());
    }

    private ScalarConfigNode getScalar(String path) {
        // For 'sample:limits.count' colon is 6, giving point 'sample' and path [limits, count];
        // without a colon indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        int colon = path.indexOf(':');
        ConfigPoint configPoint = getConfigPoint(path.substring(0, colon));
        // An unknown point, an absent key, and a map or list found at the path all end in the same
        // fatal error below.
        ConfigNode node = configPoint == null ? null : configPoint.getNode(Arrays.asList(path.substring(colon + 1).split("\\.")));
        if (!(node instanceof ScalarConfigNode)) {
            throw new FatalConfigurationException("No value '" + path + "' in configuration file '" + this.url + "'");
        }
        return (ScalarConfigNode) node;
    }

    @Override
    public String toString() {
        return this.configPoints.toString();
    }
}
