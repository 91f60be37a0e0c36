package com.velrerix.server.io.core.fs;

/**
 * Receives events about the state of the file system.
 * 
 */
public interface FileSystemListener {

	/**
	 * Called to communicate a file change.
	 * 
	 * @param filename
	 *          the filename associated with the event
	 * @param eventType
	 *          the type of event
	 */
	public void onChange(String filename, FileSystemEvent eventType);

}
