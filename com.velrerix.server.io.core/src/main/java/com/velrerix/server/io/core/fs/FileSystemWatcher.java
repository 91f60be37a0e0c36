package com.velrerix.server.io.core.fs;

import com.velrerix.server.concurrent.core.ThreadManager;
import com.velrerix.server.serviceability.ffdc.Assert;
import com.velrerix.server.serviceability.ffdc.NonNull;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Watches a file system path for changes, and notifies any added {@link FileSystemListener} of the detected changes.
 * {@link FileSystemListener} objects can be added while the watcher is running.
 * 
 */
public final class FileSystemWatcher {

	private static final Tracer TRACER = TracerFactory.createTracer(FileSystemWatcher.class);
	
	private final File watchDir;
	
	private final ThreadManager threadManager;
	
	/**
	 * Copy-on-write lets listeners be added while the watch thread iterates, with no
	 * ConcurrentModificationException. The task gets this list itself, not a copy.
	 */
	private final List<FileSystemListener> listeners = new CopyOnWriteArrayList<FileSystemListener>();
	
	private final Object lifecycleLock = new Object();
	
	private final Pattern excludePattern;
	
	private Thread watchThread;
	
	/**
	 * Create a new {@link FileSystemWatcher} instance without an exclusion pattern.
	 * 
	 * @param watchDir the directory to watch.
	 * @param threadManager  the thread manager to use for watching thread creation.
	 */
	public FileSystemWatcher(@NonNull File watchDir, @NonNull ThreadManager threadManager) {
		this(watchDir, threadManager, null);
	}
	
	/**
	 * Create a new {@link FileSystemWatcher} instance, specifying an exclusion pattern to allow filtering
	 * different file types.
	 * 
	 * @param watchDir the directory to watch.
	 * @param threadManager  the thread manager to use for watching thread creation.
	 * @param excludePattern a regular expression to filter excluded files
	 */
	public FileSystemWatcher(@NonNull File watchDir, @NonNull ThreadManager threadManager, @NonNull String excludePattern) {
		Assert.isTrue(watchDir.isDirectory(), "Watch directory '%s' must exist and must be a directory.", watchDir.getAbsolutePath());
		this.watchDir = watchDir;
		this.threadManager = threadManager;
		// A null pattern means nothing is excluded. Compiling here makes an invalid regex fail at
		// construction with a PatternSyntaxException.
		this.excludePattern = excludePattern == null ? null : Pattern.compile(excludePattern);
	}
	
	/**
	 * Add a {@link FileSystemListener} to receive file system change information.
	 * 
	 * @param listener the listener to add
	 */
	public void addListener(final @NonNull FileSystemListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Start the watch system.
	 */
	public void start() {
		// The lock guards watchThread, so concurrent start calls create at most one thread. A
		// repeat call while a thread is held does nothing.
		synchronized (lifecycleLock) {
			if (watchThread == null) {
				watchThread = threadManager.newThread(new WatchTask(watchDir, listeners, excludePattern), "fs-watcher");
				watchThread.start();
				TRACER.traceInfo("Started file system watcher on '%s'.", watchDir);
			}
		}
	}
	
	/**
	 * Stop watching the file system by interrupting the watch thread.
	 * <p>
	 * This method is safe to call multiple times.
	 */
	public void stop() {
		synchronized (lifecycleLock) {
			if (watchThread != null) {
				TRACER.traceInfo("Stopping file system watcher");
				// Interrupting only signals the task. This returns without waiting, and the thread
				// ends only when the task reacts to the interrupt.
				watchThread.interrupt();
			}
		}
	}
}
