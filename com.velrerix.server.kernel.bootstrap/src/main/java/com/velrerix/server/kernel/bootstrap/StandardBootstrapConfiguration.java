package com.velrerix.server.kernel.bootstrap;

import com.velrerix.json.parser.AntlrJSONParser;
import com.velrerix.json.parser.JSONParser;
import com.velrerix.json.parser.ListNode;
import com.velrerix.json.parser.MapNode;
import com.velrerix.json.parser.Node;
import com.velrerix.json.parser.ScalarNode;
import com.velrerix.json.parser.ScalarNodeType;
import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.bootstrap.BootstrapConfigurationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The standard bootstrap configuration for not embedded server. This class is responsible for loading the server.config files and then
 * providing access to values within the files.
 *
 */
public class StandardBootstrapConfiguration implements BootstrapConfiguration {

    /**
     * Each list is a key path into the server.config document. For example, LOGS_DIRECTORY_PATH
     * addresses serviceability → logs → directory.
     */
    private static final List<String> LOGS_DIRECTORY_PATH = createList("serviceability", "logs", "directory");
    private static final List<String> CONFIG_PATHS_PATH = createList("configPaths");
    private static final List<String> DUMP_DIRECTORY_PATH = createList("serviceability", "dump", "directory");
    private static final List<String> TRACE_DIRECTORY_PATH = createList("serviceability", "trace", "directory");
    private static final List<String> WORK_DIRECTORY_PATH = createList("workDirectory");
    private static final List<String> PICKUP_DIRECTORY_PATH = createList("pickupDirectory");
    private static final List<String> TRACE_LEVELS_PATH = createList("serviceability", "trace", "levels");
    private static final List<String> OSGI_PROFILE_LOCATION_PATH = createList("provisioning", "osgiProfile");
    private static final List<String> SUBSYSTEMS_DIRECTORY_PATH = createList("provisioning", "subsystemsPath");
    private static final List<String> SEARCH_PATHS_PATH = createList("provisioning", "searchPaths");
    private static final List<String> INSTALL_PATH_PATH = createList("provisioning", "installPath");
    private static final List<String> OSGI_CONSOLE_PORT_PATH = createList("osgiConsole", "port");
    private static final List<String> OSGI_CONSOLE_ENABLED_PATH = createList("osgiConsole", "enabled");
    
    private static final String JAVA_SPECIFICATION_VERSION_PROPERTY_NAME = "java.specification.version";
    /**
     * Only an exact "1.6" selects the Java 6 profile. Every other specification version falls back
     * to the Java 5 profile.
     */
    private static final String JAVA_6_SPECIFICATION_VERSION = "1.6";

    private final String homeDirectory;

    private final String[] configPaths;

    private final String dumpDirectory;

    private final String logsDirectory;

    private final String traceDirectory;

    private final String workDirectory;

    private final String subsystemsDirectory;

    private final String pickUpDirectory;

    private final String installPath;

    private final String[] searchPaths;

    private final String osgiProfileLocation;
    
    private final Map<String, String> traceLevels;
    
    private final int osgiConsolePort;
    
    private final boolean osgiConsoleEnabled;


    /**
     * Creates a new StandardBootstrapConfiguration.
     * 
     * @throws BootstrapConfigurationException If the configuration cannot be converted into a usable form.
     */
    public StandardBootstrapConfiguration() throws BootstrapConfigurationException {
        // A missing home property is reported as IllegalStateException, not as
        // BootstrapConfigurationException.
        String rawHomeDirectory = System.getProperty("com.velrerix.server.home");
        if (rawHomeDirectory == null) {
            throw new IllegalStateException("The com.velrerix.server.home system property must be set prior to starting the Server.");
        }
        // The trailing separator lets the default config directory be built by plain
        // concatenation. For example, "/opt/server" becomes "/opt/server/", giving
        // "/opt/server/config".
        if (!rawHomeDirectory.endsWith(File.separator)) {
            rawHomeDirectory += File.separator;
        }
        // The canonical form drops the trailing separator, so the defaults below insert
        // File.separator after home themselves.
        this.homeDirectory = convertToCanonicalPath(rawHomeDirectory);
        String rawConfigDirectory = System.getProperty("com.velrerix.server.configDir");
        File configDirectory;
        if (rawConfigDirectory == null) {
            configDirectory = new File(rawHomeDirectory + "config");
        } else {
            configDirectory = new File(rawConfigDirectory);
            if (!configDirectory.isAbsolute()) {
                // A relative configDir is resolved against the canonical home, not the working
                // directory.
                configDirectory = new File(this.homeDirectory, rawConfigDirectory);
            }
        }
        
        File configFile = new File(configDirectory, "server.config");
        Node root = null;
        // A missing server.config is fatal. There is no defaults-only mode.
        if (configFile.exists()) {
            JSONParser parser = new AntlrJSONParser();
            try {
                // Any parse failure, including an I/O error, is wrapped in
                // BootstrapConfigurationException.
                root = parser.parse(configFile.toURL());
            } catch (Exception e) {
                throw new BootstrapConfigurationException("Unable to parse bootstrap configuration from '" + configFile + "'", e);
            }
                                    
            // Config paths and search paths are used as given, with no absolute or canonical
            // conversion, unlike the directory settings.
            this.configPaths = readStringsFromListNode(root, CONFIG_PATHS_PATH, getDefaultConfigPaths(configDirectory));
            // Relative directory values, and the defaults, are resolved against home and
            // canonicalized.
            this.dumpDirectory = getAbsolutePathFromScalarStringNode(root, DUMP_DIRECTORY_PATH, getDefaultDumpDirectory(this.homeDirectory), this.homeDirectory);
            this.logsDirectory = getAbsolutePathFromScalarStringNode(root, LOGS_DIRECTORY_PATH, getDefaultLogsDirectory(this.homeDirectory), this.homeDirectory);
            this.traceDirectory = getAbsolutePathFromScalarStringNode(root,TRACE_DIRECTORY_PATH, getDefaultTraceDirectory(this.homeDirectory), this.homeDirectory);
            this.workDirectory = getAbsolutePathFromScalarStringNode(root, WORK_DIRECTORY_PATH, getDefaultWorkDirectory(this.homeDirectory), this.homeDirectory);
            this.pickUpDirectory = getAbsolutePathFromScalarStringNode(root, PICKUP_DIRECTORY_PATH, getDefaultPickupDirectory(this.homeDirectory), this.homeDirectory);   
            this.traceLevels = readTraceLevels(root);
            
            this.subsystemsDirectory = getAbsolutePathFromScalarStringNode(root, SUBSYSTEMS_DIRECTORY_PATH, getDefaultSubsystemsDirectory(this.homeDirectory), this.homeDirectory);
            this.osgiProfileLocation = getAbsolutePathFromScalarStringNode(root, OSGI_PROFILE_LOCATION_PATH, getDefaultOSGiProfileLocation(this.homeDirectory), this.homeDirectory);
            this.searchPaths = readStringsFromListNode(root, SEARCH_PATHS_PATH, getDefaultSearchPaths(this.homeDirectory));
            this.installPath = getAbsolutePathFromScalarStringNode(root, INSTALL_PATH_PATH, getDefaultInstallPath(this.homeDirectory), this.homeDirectory);
            // When absent, the OSGi console is enabled by default on port 2401.
            this.osgiConsolePort = getIntFromNumericScalarNode(root, OSGI_CONSOLE_PORT_PATH, 2401);
            this.osgiConsoleEnabled = getBooleanFromBooleanScalarNode(root, OSGI_CONSOLE_ENABLED_PATH, true);
        } else {
            throw new BootstrapConfigurationException("Configuration file not found at path '" + configFile + "'");
        }
    }


    /**
     * Returns the path to where subsystems are located
     */
    private static String getDefaultSubsystemsDirectory(String home) {
        return home +
        		File.separatorChar + "repository" +
        		File.separatorChar + "bundles" +
        		File.separatorChar + "subsystems";
    }


    /**
     * @param root the root from which the path is used to locate the node, normally the document root.
     * @param pathToNode the path to locate the node, must not be null.
     * @return the value of the node or {@code defaultValue} if it cannot be located.
     * @throws BootstrapConfigurationException if the node is of an incorrect type.
     */
    private static int getIntFromNumericScalarNode(Node root, List<String> pathToNode, int defaultValue) {
        if (root != null) {
            Node intNode = root.getNode(pathToNode);
            if (intNode != null) {
                if (intNode instanceof ScalarNode && ScalarNodeType.Number.equals(((ScalarNode)intNode).getType())) {
                    try {
                        // The value is parsed as a decimal int. A fractional or out-of-range
                        // number raises BootstrapConfigurationException.
                        return Integer.parseInt((String)((ScalarNode)intNode).getValue());
                    } catch (NumberFormatException nfe) {
                        throw new BootstrapConfigurationException("The configured port number could not be parsed as an int", nfe);    
                    }
                } else {
                    throw new BootstrapConfigurationException("The node at " + pathToNode + " must be a numeric scalar node.");
                }
            }
        }
        return defaultValue;
    }


    /**
     * @param root the root from which the path is used to locate the node, normally the document root.
     * @param pathToNode the path to locate the node, must not be null.
     * @return the value of the node or {@code defaultValue} if it cannot be located.
     * @throws BootstrapConfigurationException if the node is of an incorrect type.
     */
    private static boolean getBooleanFromBooleanScalarNode(Node root, List<String> pathToNode, boolean defaultValue) {
        if (root != null) {
            Node booleanNode = root.getNode(pathToNode);
            if (booleanNode != null) {
                if (booleanNode instanceof ScalarNode && ScalarNodeType.Boolean.equals(((ScalarNode) booleanNode).getType())) {
                    // A null root or an absent node yields the default. Only a present node of the
                    // wrong type throws.
                    return (Boolean)((ScalarNode) booleanNode).getValue();
                } else {
                    throw new BootstrapConfigurationException("The node at " + pathToNode + " must be a boolean scalar node.");
                }
            }
        }
        return defaultValue;
    }


    /**
     * @param root the root from which the path is used to locate the node, normally the document root.
     * @param pathToNode the path to locate the node, must not be null.
     * @return the value of the node or {@code defaultValues} if it cannot be located.
     * @throws BootstrapConfigurationException if the node is of an incorrect type.
     */
    private static String[] readStringsFromListNode(Node root, List<String> pathToNode,
        String[] defaultValues) {
        if (root != null) {
            Node pathsNode = root.getNode(pathToNode);
            if (pathsNode != null) {
                if (pathsNode instanceof ListNode) {
                    List<String> paths = new ArrayList<String>();
                    ListNode listNode = (ListNode) pathsNode;
                    List<Node> nodes = listNode.getNodes();
                    for (Node node : nodes) {
                        // Entries that are not strings are silently skipped. A present but empty
                        // list yields an empty array, not the defaults.
                        if (node instanceof ScalarNode && ScalarNodeType.String.equals(((ScalarNode) node).getType())) {
                            String path = (String) ((ScalarNode) node).getValue();
                            paths.add(path);
                        }
                    }
                    return paths.toArray(new String[paths.size()]);
                } else {
                    throw new BootstrapConfigurationException("The node at " + pathToNode + " must be a list node.");
                }
            }
        }
        return defaultValues;
    }


    /**
     * @param root the root from which the path is used to locate the node, normally the document root.
     * @return the value of the node or a default empty map if it cannot be located.
     * @throws BootstrapConfigurationException if the node is of an incorrect type.
     */
    private Map<String, String> readTraceLevels(Node root) {
        if (root != null) {
            Node specificLevelsNode = root.getNode(TRACE_LEVELS_PATH);
            if (specificLevelsNode != null) {
                if(specificLevelsNode instanceof MapNode) {
                    MapNode mapNode = (MapNode) specificLevelsNode;
                    Set<String> keys = mapNode.getKeys();
                    Map<String, String> specificTraceLevels = new HashMap<String, String>();
                    for (String key : keys) {
                        // Each key is used as a single path segment, so a key containing dots is
                        // not split. A value that is not a string throws rather than being
                        // skipped.
                        String level = getValueOfScalarStringNode(mapNode, createList(key), null);
                        if(level != null){
                            specificTraceLevels.put(key, level);
                        }
                    }
                    return specificTraceLevels;
                } else {
                    throw new BootstrapConfigurationException("The node specific levels node for trace if not a map node.");    
                }
            }
        }
        // When no levels are configured, a new empty map is returned, never null.
        return new HashMap<String, String>();
    }


    /**
     * @param root the root from which the path is used to locate the node, normally the document root.
     * @param path the path to locate the node, must not be null.
     * @param defaultValue the value to return if the node cannot be located.
     * @return the value of the node or {@code defaultValue} if it cannot be located.
     * @throws BootstrapConfigurationException if the node is of an incorrect type.
     */
    private static String getValueOfScalarStringNode(Node root, List<String> path, String defaultValue) {
        if (root != null) {
            Node node = root.getNode(path);
            if (node != null) {
                if (node instanceof ScalarNode && ((ScalarNode) node).getType().equals(ScalarNodeType.String)) {
                    return (String) ((ScalarNode) node).getValue();
                } else {
                    throw new BootstrapConfigurationException("The node at path '" + path
                        + "' was not a scalar String node.");
                }
            }
        }
        return defaultValue;
    }


    /**
     * @param root the root from which the path is used to locate the node, normally the document root.
     * @param path the path to locate the node, must not be null.
     * @param defaultValue the value to return if the node cannot be located.
     * @return the value of the node as an absolute path and canonicalized or {@code defaultValue} converted the same way if it cannot be
     *         located.
     * @throws BootstrapConfigurationException if the node is of an incorrect type or the path cannot be converted successfully to a
     *         canonical path.
     */
    private static String getAbsolutePathFromScalarStringNode(Node root, List<String> path, String defaultValue, String absoluteRoot) {
        // The default value goes through the same absolute and canonical conversion as a
        // configured one.
        String value = getValueOfScalarStringNode(root, path, defaultValue);
        return convertToAbsoluteCanonicalPath(absoluteRoot, value);
    }


    /**
     * A null path passes through unchanged. Canonicalization resolves "." and ".." segments.
     */
    private static String convertToCanonicalPath(String path) throws BootstrapConfigurationException {
        if (path == null) {
            return null;
        }

        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            throw new BootstrapConfigurationException("Could not determine the canonical path for [" + path + "]", e);
        }
    }


    private static String convertToAbsoluteCanonicalPath(String root, String path) throws BootstrapConfigurationException {
        if (path == null) {
            return null;
        }

        File file = new File(path);
        if (!file.isAbsolute()) {
            // For example, root "/opt/server" and path "work" give "/opt/server/work".
            file = new File(root, path);
        }

        return convertToCanonicalPath(file.toString());
    }


    /**
     * Get the non embedded server's home directory.
     *
     * @return the server's home directory.
     */
    public String getHomeDirectory() {
        return this.homeDirectory;
    }


    /**
     * Gets the config paths.
     *
     * @return the list of config paths.
     */
    public String[] getConfigPaths() {
        return this.configPaths;
    }


    /**
     * Gets the dump directory.
     *
     * @return the path to the dump directory..
     */
    public String getDumpDirectory() {
        return this.dumpDirectory;
    }


    /**
     * Gets the logs directory.
     *
     * @return the path to the logs directory.
     */
    public String getLogsDirectory() {
        return this.logsDirectory;
    }


    /**
     * Gets the directory where trace files are saved, by default this is the same as the dump directory.
     *
     * @return the path to the trace directory.
     */
    public String getTraceDirectory() {
        return this.traceDirectory;
    }


    /**
     * Gets the path to the work directory.
     *
     * @return the path to the work directory.
     */
    public String getWorkDirectory() {
        return this.workDirectory;
    }


    /**
     * Gets the path to the subsystems directory
     *
     * @return the path to the subsystems directory.
     */
    public String getSubsystemsDirectory() {
        return this.subsystemsDirectory;
    }

    /**
     * Gets the path to the pickup directory.
     * @return a path to the pickup directory.
     */
    public String getPickUpDirectory(){
        return this.pickUpDirectory;
    }

    /**
     * @return Returns the searchPaths for the Equinox launch configuration.
     */
    public String[] getSearchPaths() {
        return this.searchPaths;
    }
    
    /**
     * Return the install path for the runtime.
     * 
     * @return the install path.
     */
    public String getInstallPath() {
        return this.installPath;
    }

    /**
     * Return the location of the OSGi profile.
     * 
     * @return the profile location.
     */
    public String getOSGiProfileLocation() {
        return this.osgiProfileLocation;
    }


    /**
     * Arrays.asList returns a fixed-size list. These paths must not be added to.
     */
    private static List<String> createList(String... strings) {
        return Arrays.asList(strings);
    }


    private static String[] getDefaultConfigPaths(File configDirectory) {
        return new String[] { configDirectory.getAbsolutePath() };
    }


    private static String getDefaultDumpDirectory(String home) {
        return home + File.separator + "serviceability" + File.separator + "dump";
    }


    private static String getDefaultLogsDirectory(String home) {
        return home + File.separator + "serviceability" + File.separator + "logs";
    }


    private static String getDefaultTraceDirectory(String home) {
        // The default trace directory is the same as the default dump directory, so a clean
        // deletes it twice; the second call finds nothing.
        return home + File.separator + "serviceability" + File.separator + "dump";
    }


    private static String getDefaultWorkDirectory(String home) {
        return home + File.separator + "work";
    }
    
    /**
     * Return the default pickup location.
     * 
     * @param home the server's home.
     * 
     * @return the pickup location.
     */
    private static String getDefaultPickupDirectory(String home) {
        return home + File.separator + "pickup";
    }

    
    /**
     * Return the default location of the OSGi profile.
     * 
     * @param home the server's home.
     * 
     * @return the profile location.
     */
    private static String getDefaultOSGiProfileLocation(String home) {
        String specificationVersion = System.getProperty(JAVA_SPECIFICATION_VERSION_PROPERTY_NAME);
        if (JAVA_6_SPECIFICATION_VERSION.equals(specificationVersion)) {
            // This path mixes "/" with File.separator. It is canonicalized when stored in
            // osgiProfileLocation.
            return home + File.separator + "lib/java6-server.profile";    
        } else {
            return home + File.separator + "lib/java5-server.profile";            
        }        
    }
    
    /**
     * Return the default search paths.
     * 
     * @param home the server's home.
     * 
     * @return the search paths.
     */
    private static String[] getDefaultSearchPaths(String home) {
        // These entries are kept as given, with their {name}, {bundle} and {library} tokens. They
        // are not canonicalized and always use "/".
        return new String[]{ 
                home+"/repository/bundles/subsystems/{name}/{bundle}.jar",
                home+"/repository/bundles/ext/{bundle}",
                home+"/repository/libraries/ext/{library}",
                home+"/repository/bundles/usr/{bundle}",
                home+"/repository/libraries/usr/{library}" };
    }
    
    
    /**
     * Return the default install location for Equinox.
     * 
     * @param home the server's home.
     * 
     * @return the install path.
     */
    private static String getDefaultInstallPath(String home) {
        return home+"/repository/installed";
    }
    
    /**
     * Return the map of specific levels for tracing.
     * @return a Map of specific levels.
     */
    public Map<String, String> getTraceLevels(){
        return this.traceLevels;    
    }
    
    /**
     * Return the port number for the configured OSGi console if defined.
     * @return a port number.
     */
    int getOSGiConsolePort(){
        return this.osgiConsolePort;
    }
    
    /**
     * Return whether the OSGi console is enabled.
     * @return {@code true} if enabled, otherwise {@code false}.
     */
    boolean isOsgiConsoleEnabled(){
        return this.osgiConsoleEnabled;        
    }
}
