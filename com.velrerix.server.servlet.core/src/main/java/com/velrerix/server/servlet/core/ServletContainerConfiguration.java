/*
 * Read-only settings of the servlet container: its name, host name, directories and access log
 * format.
 */
package com.velrerix.server.servlet.core;

/**
 * The servlet container's configuration.
 */
public interface ServletContainerConfiguration {

    String getName();

    String getHostName();

    String getConfigDir();

    String getWorkDir();

    String getAccessLogDir();

    String getAccessLogFormat();
}
