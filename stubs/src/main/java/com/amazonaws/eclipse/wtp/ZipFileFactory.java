// Stand-in for the cloud toolkit (not rebuilt): only the members the plugins call.
package com.amazonaws.eclipse.wtp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IModuleResource;

/** Zips a module's resources (at their module-relative paths) or plain files into a temporary file. */
public class ZipFileFactory {
    public File createZipFile(IModule module, List<IModuleResource> resources, IProgressMonitor monitor) throws IOException {
        File zip = File.createTempFile(module.getName() + "-", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (IModuleResource resource : resources) {
                File file = (File) resource.getAdapter(File.class);
                out.putNextEntry(new ZipEntry(resource.getModuleRelativePath().append(resource.getName()).makeRelative().toString()));
                Files.copy(file.toPath(), out);
            }
        }
        return zip;
    }

    public File createZipFile(File[] files, IProgressMonitor monitor) throws IOException {
        File zip = File.createTempFile("repository-", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
            }
        }
        return zip;
    }
}
