package com.velrerix.server.io.core.fs;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Polls a directory and tells the listeners of each file created, modified (its time or size changed) or deleted
 * since the last poll, by the file's path. Names matching the exclude pattern are skipped. Ends when interrupted.
 */
final class WatchTask implements Runnable {

	/**
	 * Changes between two polls are merged, so a file created and deleted within one interval is
	 * never reported.
	 */
	private static final long POLL_INTERVAL_MILLIS = 500;

	private final File watchDir;

	private final List<FileSystemListener> listeners;

	private final Pattern excludePattern;

	private Map<String, String> known;

	/**
	 * The files there now are the ones changes are reported against.
	 */
	WatchTask(File watchDir, List<FileSystemListener> listeners, Pattern excludePattern) {
		this.watchDir = watchDir;
		this.listeners = listeners;
		this.excludePattern = excludePattern;
		// Taken here, so files present before the task starts are never reported as created.
		this.known = snapshot();
	}

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(POLL_INTERVAL_MILLIS);
			} catch (InterruptedException e) {
				// sleep clears the interrupt flag when it throws, so returning here is what ends
				// the task.
				return;
			}
			Map<String, String> current = snapshot();
			for (Map.Entry<String, String> file : current.entrySet()) {
				// Removing each current path leaves in known only the paths gone since the last
				// poll.
				String before = known.remove(file.getKey());
				if (before == null) {
					notifyListeners(file.getKey(), FileSystemEvent.CREATED);
				} else if (!before.equals(file.getValue())) {
					notifyListeners(file.getKey(), FileSystemEvent.MODIFIED);
				}
			}
			for (String deleted : known.keySet()) {
				notifyListeners(deleted, FileSystemEvent.DELETED);
			}
			known = current;
		}
	}

	/**
	 * @return the path of each file not excluded, with its modification time and size
	 */
	private Map<String, String> snapshot() {
		Map<String, String> files = new HashMap<String, String>();
		File[] children = this.watchDir.listFiles();
		// A missing or unreadable directory lists as null and counts as empty, so every known file
		// is then reported deleted.
		if (children != null) {
			for (File child : children) {
				if (this.excludePattern == null || !this.excludePattern.matcher(child.getName()).matches()) {
					// Only direct children are listed. A 42-byte file modified at 1000 ms maps to
					// "1000/42".
					files.put(child.getPath(), child.lastModified() + "/" + child.length());
				}
			}
		}
		return files;
	}

	private void notifyListeners(String path, FileSystemEvent event) {
		for (FileSystemListener listener : this.listeners) {
			listener.onChange(path, event);
		}
	}
}
