/*
 * Declares the Tomcat-specific settings layered on the generic container configuration: directory
 * and XML file locations, connectors, listeners and cluster settings as string-keyed maps, a JVM
 * route, and thread-pool minimum, maximum and keep-alive values.
 */
package com.velrerix.server.servlet.tomcat;

import com.velrerix.server.servlet.core.ServletContainerConfiguration;

import java.util.List;
import java.util.Map;

public interface TomcatServletContainerConfiguration extends ServletContainerConfiguration {
   
    String getApplicationDir();
    
    List<Map<String, String>> getConnectors();
    
    List<Map<String, String>> getListeners();

    String getJvmRoute();
    
    String getTomcatUsersXml();
    
    String getDefaultWebXml();
    
    String getDefaultContextXml();

    int getThreadPoolMinSize();
    
    int getThreadPoolMaxSize();
    
    int getThreadPoolKeepAlivePeriod();
    
    Map<String, ? extends Object> getCluster();

}
