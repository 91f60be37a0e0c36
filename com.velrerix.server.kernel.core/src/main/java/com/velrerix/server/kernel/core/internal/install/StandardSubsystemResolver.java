/*
 * Maps a subsystem name to its descriptor file on disk and parses that file. The constructor fixes
 * the subsystems directory once, from the bootstrap configuration or a fallback two levels up.
 * Each lookup appends the name and the fixed file name, then hands an existing file to the XML
 * parser, or logs a warning and returns null.
 */
package com.velrerix.server.kernel.core.internal.install;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.kernel.core.KernelException;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.io.File;

import org.springframework.core.io.FileSystemResource;

/**
 * Default implementation which resolves {@link SubsystemDescriptor SubsystemDescriptors} based on a
 * subsystem name and a {@link BootstrapConfiguration}.
 * 
 */
public class StandardSubsystemResolver implements SubsystemResolver {

    private static final String SUBSYSTEM_PLAN_FILENAME = "subsystem.xml";

    private final Tracer TRACE = TracerFactory.createTracer(StandardSubsystemResolver.class);
    
    private final String subsystemsDirectoryPath;
    
    private final XmlSubsystemDescriptorParser parser = new XmlSubsystemDescriptorParser();

    public StandardSubsystemResolver(BootstrapConfiguration bootstrapConfiguration) {
        this.subsystemsDirectoryPath = determineSubsystemsDirectory(bootstrapConfiguration);
    }

    /**
     * Always returns a path ending in the separator, so a name can be appended directly; e.g. on a
     * Unix-like system a configured "/opt/subsystems" becomes "/opt/subsystems/", and a null
     * configuration or directory yields "../../".
     */
    private String determineSubsystemsDirectory(BootstrapConfiguration bootstrapConfiguration) {
        String subsystemsDirectory = null;
        
        if (bootstrapConfiguration != null) {
            subsystemsDirectory = bootstrapConfiguration.getSubsystemsDirectory();
        }
        
        if (subsystemsDirectory == null) {
            subsystemsDirectory = new StringBuilder("..").append(File.separatorChar).append("..").toString();
        }
        
        if (!subsystemsDirectory.endsWith(File.separator)) {
            subsystemsDirectory = new StringBuilder(subsystemsDirectory).append(File.separatorChar).toString();
        }
        
        return subsystemsDirectory;
    }
    
    /**
     * With directory "../../" and name "core", the file checked is "../../core/subsystem.xml" on a
     * Unix-like system.
     */
    public SubsystemDescriptor resolveSubsystemDescriptor(String subsystemName) throws KernelException {
        String subsystemDescriptorFilePath = new StringBuilder(subsystemsDirectoryPath).append(subsystemName).append(File.separator).append(SUBSYSTEM_PLAN_FILENAME).toString();

        FileSystemResource fileSystemResource = new FileSystemResource(subsystemDescriptorFilePath);

        SubsystemDescriptor result = null;
        
        // A missing file is not an error here: the caller gets null and must handle it.
        if (fileSystemResource.exists()) {
            result = this.parser.parse(fileSystemResource);
        } else{
            TRACE.traceWarning("The descriptor for subsystem '%s' is not in the expected place '%s' on the file system.", subsystemName, subsystemDescriptorFilePath);        
        }
        return result;
    }

}
