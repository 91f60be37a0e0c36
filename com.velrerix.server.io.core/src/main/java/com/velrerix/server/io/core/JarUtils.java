package com.velrerix.server.io.core;

import com.velrerix.server.serviceability.ffdc.Assert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

/**
 * Public utilities for the JAR format.
 */
public final class JarUtils {

	/**
	 * Extract the contents of the JAR <tt>jarFile</tt> to the supplied <tt>dest</tt>.
	 * 
	 * @param jarFile the JAR file to unpack
	 * @param dest the directory to unpack the JAR file into
	 * @throws IOException if an IO error occurs during the unpacking
	 */
	public static void unpackTo(PathReference jarFile, PathReference dest) throws IOException {		
		Assert.isTrue(jarFile.exists(), "Supplied JAR File '%s' must exist", jarFile); 
		
		PathReference finalDest = determineFinalDestination(jarFile, dest);  
		
		JarFile jar = new JarFile(jarFile.toFile());

		try {
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				PathReference entryPath = finalDest.newChild(entry.getName());
				// Each entry path is resolved canonically and checked before anything is written for
				// it, so a name with ".." segments or an absolute path that lands outside finalDest
				// aborts the unpack with an IOException.
				if (!isWithinDirectory(entryPath, finalDest)) {
					jar.close();
					throw new IOException("JAR entry '" + entry.getName() + "' would be unpacked outside of '" + finalDest + "'");
				}
				
				if (entry.isDirectory()) {
					entryPath.createDirectory();
				} else {
					PathReference filePath = entryPath.createFile();
					InputStream inputStream = jar.getInputStream(entry);
					FileCopyUtils.copy(inputStream, new FileOutputStream(filePath.toFile()));
				}
			}
		} finally {
			jar.close();
		}
	}

	private static boolean isWithinDirectory(PathReference path, PathReference dir) throws IOException {
		String dirPath = dir.toFile().getCanonicalPath();
		String filePath = path.toFile().getCanonicalPath();
		if (filePath.equals(dirPath)) {
			return true;
		}
		// The trailing separator stops a sibling such as "/srv/app2" from matching "/srv/app". A
		// path that already ends in a separator, such as a root, is used unchanged.
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(prefix);
	}

	private static PathReference determineFinalDestination(PathReference jarFile, PathReference destDir) {
		PathReference finalDestination = destDir;
		
		if (!destDir.exists()) {
			destDir.createDirectory();
		} else {
			// An existing directory gets a subdirectory named after the JAR, so "app.jar" into
			// "/srv" unpacks to "/srv/app". A missing destination is created and used directly.
			if (destDir.isDirectory()) {
				// Unpack into a sub-directory named after the JAR file, without its extension
				String destDirName = StringUtils.stripFilenameExtension(StringUtils.getFilename(jarFile.getName()));
				finalDestination = destDir.newChild(destDirName).createDirectory();
			} else {
				throw new FatalIOException("Destination path '" + destDir + "' already exists and is not a directory");
			}
		}
		
		return finalDestination;
	}
}
