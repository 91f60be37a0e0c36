/*
 * Lets the server bind an application name to the current thread and report application
 * deployments and undeployments to tracing.
 */
package com.velrerix.server.serviceability.tracing;

import com.velrerix.server.serviceability.output.Level;

import java.util.Map;

public interface TracingService {

    void setCurrentApplicationName(String applicationName);

    String getCurrentApplicationName();

    void applicationUndeployed(String applicationName);

    void applicationDeployed(String applicationName, Map<String, Level> configuredLevels);
}
