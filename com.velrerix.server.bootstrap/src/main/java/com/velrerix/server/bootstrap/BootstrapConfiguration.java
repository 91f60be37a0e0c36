package com.velrerix.server.bootstrap;

import java.util.Map;

/**
 * Directory locations and trace levels for the server; the two property constants name the keys
 * that supply home and configuration directories.
 */
public interface BootstrapConfiguration {

    /**
     * Property name specifying home directory of the server.
     */
    public final static String SERVER_HOME_PROPERTY = "com.velrerix.server.home";

    /**
     * Property name specifying the configuration directory of the server.
     */
    public final static String SERVER_CONFIGDIR_PROPERTY = "com.velrerix.server.configDir";

    public String getHomeDirectory();

    public String getWorkDirectory();

    public String getLogsDirectory();

    public String getTraceDirectory();

    public String getDumpDirectory();

    /**
     * Unlike the single-directory getters, this returns several configuration paths.
     */
    public String[] getConfigPaths();

    public String getSubsystemsDirectory();

    public String getPickUpDirectory();

    public Map<String, String> getTraceLevels();
    
}
