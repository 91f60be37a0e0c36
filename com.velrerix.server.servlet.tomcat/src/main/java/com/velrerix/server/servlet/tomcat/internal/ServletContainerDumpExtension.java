/*
 * Writes a diagnostic dump section for the servlet container. dump first writes a "Configuration"
 * map of the container's name, host, directories and access-log settings. It then writes a "Web
 * Application Contexts" list with one entry for each context the container returns. getName
 * supplies the section name, derived from the class name.
 */
package com.velrerix.server.servlet.tomcat.internal;

import com.velrerix.server.serviceability.ffdc.DumpExtension;
import com.velrerix.server.serviceability.ffdc.DumpWriter;
import com.velrerix.server.servlet.core.Context;
import com.velrerix.server.servlet.core.ServletContainer;
import com.velrerix.server.servlet.core.ServletContainerConfiguration;

import org.springframework.util.ObjectUtils;

public class ServletContainerDumpExtension implements DumpExtension {

    private final ServletContainer servletContainer;

    public ServletContainerDumpExtension(ServletContainer servletContainer) {
        this.servletContainer = servletContainer;
    }

    public void dump(DumpWriter.SectionWriter sectionWriter) {
        dumpConfiguration(sectionWriter);
        dumpContexts(sectionWriter);
    }

    private void dumpConfiguration(DumpWriter.SectionWriter sectionWriter) {
        ServletContainerConfiguration configuration = this.servletContainer.getConfiguration();
        
        sectionWriter.map("Configuration")
            .scalar("Name", configuration.getName())
            .scalar("Host Name", configuration.getHostName())
            .scalar("Config Directory", configuration.getConfigDir())
            .scalar("Work Directory", configuration.getWorkDir())
            .scalar("Access Log Directory", configuration.getAccessLogDir())
            .scalar("Access Log Format", configuration.getAccessLogFormat())
            .end();
    }
    
    private void dumpContexts(DumpWriter.SectionWriter sectionWriter) {
        DumpWriter.ListWriter list = sectionWriter.list("Web Application Contexts");
        
        int count = 1;
        for (Context context : this.servletContainer.getContexts()) {
            // Numbering starts at 1 and is zero-padded to three digits, so the third context is
            // keyed "context #003". nullSafeToString writes "null" instead of throwing for a null
            // context.
            list.map().scalar(String.format("context #%03d", count++), ObjectUtils.nullSafeToString(context));
        }
        
        // Ended after the loop, so a container with no contexts still yields an empty, closed
        // list.
        list.end();
    }

    public String getName() {
        // Drops this class's package-and-name suffix, so the dump name is
        // "com.velrerix.server.servlet". A subclass's canonical name lacks that suffix and is
        // returned unchanged.
        return this.getClass().getCanonicalName().replace(".tomcat.internal.ServletContainerDumpExtension", "");
    }
}
