/*
 * Holds the launch settings. Four are fixed at construction: the work directory, install path,
 * home directory and bundle search paths. Six optional ones are set afterwards through public
 * setters. Getters are package-private, so only code in this package reads them. Unset optional
 * values stay null, false or zero, and the launcher leaves out null area and profile paths.
 */
package com.velrerix.server.osgi.framework.equinox;

/**
 * The settings {@link EquinoxOsgiLauncher} starts Equinox and builds the bundle repository with.
 */
public class EquinoxOsgiConfiguration {

    private final String workDir;

    private final String installPath;

    private final String homeDir;

    private final String[] searchPaths;

    private String configAreaPath;

    private String installAreaPath;

    private String javaProfilePath;

    private boolean runConsole;

    /**
     * Read only when runConsole is true; the launcher passes it as the osgi.console property.
     */
    private int consolePort;

    /**
     * When true, the launcher asks the framework to clean its storage on first init.
     */
    private boolean clean;

    public EquinoxOsgiConfiguration(String workDir, String installPath, String homeDir, String[] searchPaths) {
        this.workDir = workDir;
        this.installPath = installPath;
        this.homeDir = homeDir;
        this.searchPaths = searchPaths;
    }

    String getWorkDir() {
        return workDir;
    }

    String getInstallPath() {
        return installPath;
    }

    String getHomeDir() {
        return homeDir;
    }

    String[] getSearchPaths() {
        return searchPaths;
    }

    String getConfigAreaPath() {
        return configAreaPath;
    }

    public void setConfigAreaPath(String configAreaPath) {
        this.configAreaPath = configAreaPath;
    }

    String getInstallAreaPath() {
        return installAreaPath;
    }

    public void setInstallAreaPath(String installAreaPath) {
        this.installAreaPath = installAreaPath;
    }

    String getJavaProfilePath() {
        return javaProfilePath;
    }

    public void setJavaProfilePath(String javaProfilePath) {
        this.javaProfilePath = javaProfilePath;
    }

    boolean isRunConsole() {
        return runConsole;
    }

    public void setRunConsole(boolean runConsole) {
        this.runConsole = runConsole;
    }

    int getConsolePort() {
        return consolePort;
    }

    public void setConsolePort(int consolePort) {
        this.consolePort = consolePort;
    }

    boolean isClean() {
        return clean;
    }

    public void setClean(boolean clean) {
        this.clean = clean;
    }
}
