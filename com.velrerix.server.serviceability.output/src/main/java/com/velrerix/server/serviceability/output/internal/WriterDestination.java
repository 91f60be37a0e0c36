package com.velrerix.server.serviceability.output.internal;

import com.velrerix.server.serviceability.output.Destination;
import com.velrerix.server.serviceability.output.Entry;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Destination for writers.
 * </p>
 * 
 */
class WriterDestination implements Destination {
	
	/**
	 * Line separator for new lines.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * Monitor for output.
	 */
	private final Object outputLock;
	
	/**
	 * Buffer for entries.
	 */
	private final Buffer entryBuffer;
	
	/**
	 * Output writer.
	 */
	protected final Writer writer;
	
	/**
	 * Registry of destinations.
	 */
	private final ClosureAwareDestinationRegistry destinationRegistry;
	
	/**
	 * Number of references held to this destination.
	 */
	private final AtomicInteger refCount;
	
	/**
	 * <p>
	 * Construct a destination for a writer.
	 * </p>
	 * 
	 * @param writer output writer
	 * @param destinationRegistry registry of destinations
	 */
	WriterDestination(Writer writer, ClosureAwareDestinationRegistry destinationRegistry) {
		this.outputLock = new Object();
		this.refCount = new AtomicInteger();
		this.writer = writer;
		this.entryBuffer = new Buffer();		
		this.destinationRegistry = destinationRegistry;
	}
	
	/**
	 * <p>
	 * Construct a destination for a writer with the given number of
	 * entries.
	 * </p>
	 * 
	 * @param writer output writer
	 * @param bufferSize number of entries
	 * @param destinationRegistry registry of destinations
	 */
	WriterDestination(Writer writer, int bufferSize, ClosureAwareDestinationRegistry destinationRegistry) {
		this.outputLock = new Object();
		this.refCount = new AtomicInteger();
		this.writer = writer;
		this.entryBuffer = new Buffer(bufferSize);		
		this.destinationRegistry = destinationRegistry;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.velrerix.server.serviceability.output.Destination#write(com.velrerix.server.serviceability.output.Entry)
	 */
	public void write(Entry entry) {
		entryBuffer.buffer(entry);
	}

	/**
	 * <p>
	 * Handle I/O exception.
	 * </p>
	 * 
	 * @param ioe
	 */
	private void handleIOException(IOException ioe) {
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.velrerix.server.serviceability.output.Destination#flush()
	 */
	public void flush() {
		entryBuffer.flush();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.velrerix.server.serviceability.output.Destination#close()
	 */
	public void close() {
		// Only the close that brings the count to zero writes out and closes, so each open() needs
		// exactly one matching close().
		if (refCount.decrementAndGet() == 0) {
			// Flushed before taking outputLock, which a segment's flush takes after its own monitor.
			flush();
			synchronized (outputLock) {
				try {
					writer.close();
				} catch (IOException ioe) {
					handleIOException(ioe);
				}
				
				// The registry is told only after the final flush and the writer close.
				destinationRegistry.destinationClosed(this);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.velrerix.server.serviceability.output.Destination#open()
	 */
	public void open() {
		refCount.incrementAndGet();
	}
	
	/**
	 * Double buffer of entries: a full or suspended segment is flushed while
	 * the other segment takes new entries.
	 */
	private class Buffer {
		
		private static final int DEFAULT_BUFFER_SIZE = 10;
		
		private final Object monitor;

		private volatile BufferSegment active;
		
		private volatile BufferSegment inactive;
		
		public Buffer() {
			this(DEFAULT_BUFFER_SIZE);
		}
		
		public Buffer(int bufferSize) {
			monitor = new Object();
			
			active = new BufferSegment(bufferSize);
			inactive = new BufferSegment(bufferSize);
		}

		public void buffer(Entry value) {
			BufferSegment toFlush = null;
			
			synchronized (monitor) {
				// True means this entry filled the segment. Segments are swapped under the monitor
				// so later entries go to the other one, but writing happens outside it.
				if (active.buffer(value)) {
					toFlush = active;
					swapSegments();
				}
			}
			
			if (toFlush != null) {
				toFlush.flush();
			}
		}

		private void swapSegments() {
			BufferSegment tmp = inactive;
			inactive = active;
			active = tmp;
		}

		public void flush() {
			BufferSegment toFlush;
			
			synchronized (monitor) {
				// The partly filled segment is marked unavailable, so a writer that reaches it
				// again after a later swap waits until this flush has drained it.
				active.suspend();
				toFlush = active;
				swapSegments();
			}
			
			toFlush.flush();
		}
		
		private class BufferSegment {
			private final Object monitor;
			
			private final Entry[] buffer;
			
			private int position;
			
			private boolean available;
			
			public BufferSegment(int capacity) {
				super();
				
				monitor = new Object();
				
				available = true;
				buffer = new Entry[capacity];
			}
			
			public boolean buffer(Entry e) {
				synchronized (monitor) {
				
					// This waits while the segment is full or draining; its flush resets available
					// and notifies. The caller holds the Buffer monitor meanwhile, so other
					// writers wait too.
					while (!available) {
						try {
							monitor.wait();
						} catch (InterruptedException e1) {
						}
					}
					
					buffer[position++] = e;
					// Filling the last slot returns true, telling the caller to flush. A capacity
					// of 0 makes the first write throw ArrayIndexOutOfBoundsException.
					if (position == buffer.length) {
						available = false;
					}
					return !available;
				}
			}
			
			public void suspend() {
				synchronized (monitor) {
					available = false;
				}
			}
			
			public void flush() {
				synchronized (monitor) {
					
					// outputLock keeps writes from both segments and from close from interleaving
					// on the shared writer.
					synchronized (outputLock) {
						
						for (int i = 0; i < position; i++) {
							try {
								writer.append(buffer[i].getText()).append(LINE_SEPARATOR);
							} catch (IOException e) {
								handleIOException(e);
							}
						}
						try {
							writer.flush();
						} catch (IOException ioe) {
							handleIOException(ioe);
						}
						
						// The segment is reopened only after its entries are written, so a resumed
						// writer starts at slot 0.
						position = 0;
						available = true;
						monitor.notify();
					}
				}
			}
		}
	}
}
