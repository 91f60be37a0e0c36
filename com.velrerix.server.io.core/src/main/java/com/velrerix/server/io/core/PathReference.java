package com.velrerix.server.io.core;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * A path in the file system, which may or may not exist, with the operations to make and remove it.
 */
public final class PathReference {

	/**
	 * Never reassigned, so a PathReference always names the same path, which may be relative.
	 */
	private final File file;

	public PathReference(File file) {
		this.file = file;
	}

	public PathReference(String path) {
		this(new File(path));
	}

	public boolean exists() {
		return this.file.exists();
	}

	public boolean isDirectory() {
		return this.file.isDirectory();
	}

	public File toFile() {
		return this.file;
	}

	public URI toURI() {
		return this.file.toURI();
	}

	public String getName() {
		return this.file.getName();
	}

	/**
	 * @param name a relative path, of one or more segments
	 * @return the path of <code>name</code> below this one
	 */
	public PathReference newChild(String name) {
		return new PathReference(new File(this.file, name));
	}

	/**
	 * Create this directory and its missing parents; an existing directory is kept.
	 * 
	 * @return this path
	 * @throws FatalIOException if the directory cannot be created
	 */
	public PathReference createDirectory() {
		// isDirectory is tested first because mkdirs returns false when the directory already
		// exists.
		if (!this.file.isDirectory() && !this.file.mkdirs()) {
			throw new FatalIOException("Unable to create directory '" + this.file + "'");
		}
		return this;
	}

	/**
	 * Create this empty file and its missing parent directories; an existing file is kept.
	 * 
	 * @return this path
	 * @throws FatalIOException if the file cannot be created
	 */
	public PathReference createFile() {
		// getAbsoluteFile is needed because a bare name such as "a.txt" has a null parent.
		new PathReference(this.file.getAbsoluteFile().getParentFile()).createDirectory();
		try {
			// createNewFile returns false when the path exists. That is a failure only if what
			// exists is not a regular file, such as a directory.
			if (!this.file.createNewFile() && !this.file.isFile()) {
				throw new FatalIOException("Unable to create file '" + this.file + "'");
			}
		} catch (IOException e) {
			throw new FatalIOException("Unable to create file '" + this.file + "'", e);
		}
		return this;
	}

	/**
	 * Delete this file or directory; a directory that is not empty only if <code>recursive</code>.
	 * 
	 * @return whether the path was deleted
	 */
	public boolean delete(boolean recursive) {
		// Children are removed first because File.delete removes only empty directories. A child
		// that cannot be deleted makes the final delete return false.
		if (recursive && this.file.isDirectory()) {
			for (File child : this.file.listFiles()) {
				new PathReference(child).delete(true);
			}
		}
		return this.file.delete();
	}

	@Override
	public String toString() {
		return this.file.getPath();
	}
}
