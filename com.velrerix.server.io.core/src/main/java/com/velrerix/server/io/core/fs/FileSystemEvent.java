package com.velrerix.server.io.core.fs;

/**
 * The kinds of change a {@link FileSystemWatcher} reports.
 */
public enum FileSystemEvent {
	/**
	 * MODIFIED covers a change in a file's last-modified time or size.
	 */
	CREATED, MODIFIED, DELETED
}
