/*
 * Reads and writes the ThreadLocal storage of any thread, not only the current one, by reflecting
 * into the JDK's internal ThreadLocalMap. The static block resolves every class, field, method and
 * constructor handle once and makes it accessible; if any lookup fails, FatalConcurrentException
 * escapes the initializer and the class cannot be used. threadLocals walks the raw hash table of a
 * thread's regular map and then its inheritable map, wrapping each occupied slot in a live entry
 * view. setThreadLocalValue and removeThreadLocal choose the map by whether the ThreadLocal is
 * inheritable, and set creates the map when the thread has none. Entry views guard value access
 * with the lock of a ConcurrentThreadLocal key when there is one.
 */
package com.velrerix.server.concurrent.core.accessor;

import com.velrerix.server.concurrent.core.diagnostics.FatalConcurrentException;

import java.lang.ref.Reference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

final class SunThreadLocalAccessor implements ThreadLocalAccessor {

	/**
	 * Assigned only in the static block below, which must resolve these two classes before any
	 * handle that depends on them.
	 */
	private static Class<?> CLASS_THREAD_LOCAL_MAP;
	private static Class<?> CLASS_THREAD_LOCAL_MAP_ENTRY;

	private static final Method METHOD_SET;
	private static final Method METHOD_REMOVE;
	private static final Constructor<?> CONSTRUCTOR_THREAD_LOCAL_MAP;

	private static final Field FIELD_THREAD_LOCALS;
	private static final Field FIELD_INHERITABLE_THREAD_LOCALS;
	private static final Field FIELD_REFERENT;
	private static final Field FIELD_VALUE;
	private static final Field FIELD_TABLE;

	static {
		// Reflective handles onto the JDK's internal ThreadLocal storage.
		CLASS_THREAD_LOCAL_MAP = classForName("java.lang.ThreadLocal$ThreadLocalMap");
		CLASS_THREAD_LOCAL_MAP_ENTRY = classForName("java.lang.ThreadLocal$ThreadLocalMap$Entry");

		// Spring's findMethod also searches superclasses; the parameter types must match the map's
		// set(ThreadLocal, Object) signature exactly.
		METHOD_SET = getDeclaredMethod(CLASS_THREAD_LOCAL_MAP, "set", ThreadLocal.class, Object.class);
		METHOD_REMOVE = getDeclaredMethod(CLASS_THREAD_LOCAL_MAP, "remove", ThreadLocal.class);
		// The two-argument constructor builds a map that already holds its first key and value;
		// createThreadLocalMap uses it when the thread has no map yet.
		CONSTRUCTOR_THREAD_LOCAL_MAP = getDeclaredConstructor(CLASS_THREAD_LOCAL_MAP, ThreadLocal.class, Object.class);
		FIELD_THREAD_LOCALS = getDeclaredField(Thread.class, "threadLocals");
		FIELD_INHERITABLE_THREAD_LOCALS = getDeclaredField(Thread.class, "inheritableThreadLocals");
		// Map entries are weak references whose referent is the ThreadLocal key, so reading this
		// field yields the key, or null once the key has been collected.
		FIELD_REFERENT = getDeclaredField(Reference.class, "referent");
		FIELD_VALUE = getDeclaredField(CLASS_THREAD_LOCAL_MAP_ENTRY, "value");
		// The map's backing hash array; null slots are empty buckets, and gatherThreadLocals skips
		// them.
		FIELD_TABLE = getDeclaredField(CLASS_THREAD_LOCAL_MAP, "table");
	}

	/**
	 * Regular entries come first, then inheritable ones; a thread with neither map yields an empty
	 * array. Table reads can throw IllegalAccessException, which becomes FatalConcurrentException.
	 */
	@Override
	public ThreadLocalData[] threadLocals(Thread thread) {
		try {
			List<ThreadLocalData> threadLocals = new ArrayList<ThreadLocalData>();
			gatherThreadLocals(thread, FIELD_THREAD_LOCALS, threadLocals);
			gatherThreadLocals(thread, FIELD_INHERITABLE_THREAD_LOCALS, threadLocals);

			return threadLocals.toArray(new ThreadLocalData[threadLocals.size()]);
		} catch (IllegalAccessException e) {
			throw new FatalConcurrentException("Unable to access ThreadLocal state.", e);
		}
	}

	/**
	 * A null map means the thread has never stored a value of that kind, so nothing is added. A
	 * slot whose key has been collected is still wrapped, and its getThreadLocal returns null.
	 */
	private void gatherThreadLocals(Thread thread, Field fieldThreadLocals, List<ThreadLocalData> threadLocals) throws IllegalAccessException {
		Object threadLocalMap = getThreadLocalMap(thread, fieldThreadLocals);

		if (threadLocalMap != null) {
			// The field is declared as an entry array, so a cast to Object[] is enough to iterate
			// it without naming the private entry type.
			for (Object entry : (Object[]) FIELD_TABLE.get(threadLocalMap)) {
				if (entry != null) {
					threadLocals.add(new ThreadLocalMapEntryData(entry));
				}
			}
		}
	}

	/**
	 * When the map is missing, it is first created already holding the value, and the set call
	 * below then stores the same value under the same key again. The result is one entry either
	 * way.
	 */
	@Override
	public <T> void setThreadLocalValue(ThreadLocal<T> threadLocal, T value, Thread thread) {
		Object threadLocalMap = getThreadLocalMapForThreadLocal(threadLocal, thread);
		if (threadLocalMap == null) {
			threadLocalMap = createThreadLocalMap(threadLocal, value, thread);
		}

		try {
			METHOD_SET.invoke(threadLocalMap, threadLocal, value);
		} catch (IllegalArgumentException e) {
			throw new FatalConcurrentException("Unexpected error calling ThreadLocalMap.set() for Thread '" + thread + "'", e);
		} catch (IllegalAccessException e) {
			throw new FatalConcurrentException("Unable to access ThreadLocalMap.set() for Thread '" + thread + "'", e);
		} catch (InvocationTargetException e) {
			// The wrapped cause is passed on so callers see the error thrown inside the map, not
			// the reflection wrapper.
			throw new FatalConcurrentException("Error setting ThreadLocal on Thread '" + thread + "'", e.getCause());
		}
	}

	/**
	 * This is a no-op when the thread has no map of the matching kind.
	 */
	@Override
	public void removeThreadLocal(ThreadLocal<?> threadLocal, Thread thread) {
		Object threadLocalMap = getThreadLocalMapForThreadLocal(threadLocal, thread);

		if (threadLocalMap != null) {
			try {
				METHOD_REMOVE.invoke(threadLocalMap, threadLocal);
			} catch (IllegalArgumentException e) {
				throw new FatalConcurrentException("Unexpected error removing ThreadLocal from Thread '" + thread + "'", e);
			} catch (IllegalAccessException e) {
				throw new FatalConcurrentException("Access error trying to remove ThreadLocal from Thread '" + thread + "'", e);
			} catch (InvocationTargetException e) {
				throw new FatalConcurrentException("Error removing ThreadLocal from '" + thread + "'", e.getCause());
			}
		}
	}

	/**
	 * For example, an InheritableThreadLocal is looked up in inheritableThreadLocals and a plain
	 * ThreadLocal in threadLocals, the same split ThreadLocal itself uses.
	 */
	private Object getThreadLocalMapForThreadLocal(ThreadLocal<?> threadLocal, Thread thread) {
		Field mapField = (threadLocal instanceof InheritableThreadLocal) ? FIELD_INHERITABLE_THREAD_LOCALS : FIELD_THREAD_LOCALS;
		return getThreadLocalMap(thread, mapField);
	}

	/**
	 * The constructor stores the first entry itself. The new map is then written into the thread's
	 * field so later lookups on that thread find it.
	 */
	private <T> Object createThreadLocalMap(ThreadLocal<T> threadLocal, T value, Thread thread) {
		try {
			Object newMap = CONSTRUCTOR_THREAD_LOCAL_MAP.newInstance(threadLocal, value);
			Field mapField = (threadLocal instanceof InheritableThreadLocal) ? FIELD_INHERITABLE_THREAD_LOCALS : FIELD_THREAD_LOCALS;
			mapField.set(thread, newMap);
			return newMap;
		} catch (IllegalArgumentException e) {
			throw new FatalConcurrentException("Unexpected error creating ThreadLocalMap for Thread '" + thread + "'", e);
		} catch (InstantiationException e) {
			throw new FatalConcurrentException("Unable to create ThreadLocalMap for Thread '" + thread + "'", e);
		} catch (IllegalAccessException e) {
			throw new FatalConcurrentException("Access error trying to create ThreadLocalMap for '" + thread + "'", e);
		} catch (InvocationTargetException e) {
			throw new FatalConcurrentException("Error creating ThreadLocalMap on Thread '" + thread + "'", e.getCause());
		}
	}

	/**
	 * Returns null, not an empty map, when the thread's field is unset; every caller checks for
	 * that.
	 */
	private Object getThreadLocalMap(Thread thread, Field threadLocalsField) {
		try {
			return threadLocalsField.get(thread);
		} catch (IllegalArgumentException e) {
			throw new FatalConcurrentException("Unable to get ThreadLocalMap for Thread '" + thread + "' from field '" + threadLocalsField.getName()
					+ "'", e);
		} catch (IllegalAccessException e) {
			throw new FatalConcurrentException("Unable to access ThreadLocalMap field for Thread '" + thread + "'", e);
		}
	}

	/**
	 * Only fields declared on the given class itself are found, not inherited ones, which is why
	 * referent is looked up on Reference rather than on the entry class.
	 */
	private static Field getDeclaredField(Class<?> from, String name) {
		try {
			Field f = from.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (SecurityException e) {
			throw new FatalConcurrentException(String.format("Unable to access field '%s' on type '%s'.", name, from.getName()), e);
		} catch (NoSuchFieldException e) {
			throw new FatalConcurrentException(String.format("Field '%s' is not a declared field on type '%s'.", name, from.getName()), e);
		}
	}

	/**
	 * Spring's findMethod signals absence by returning null rather than throwing, hence the
	 * explicit check.
	 */
	private static Method getDeclaredMethod(Class<?> from, String name, Class<?>... parameterTypes) {
		Method method = ReflectionUtils.findMethod(from, name, parameterTypes);
		if (method == null) {
			throw new FatalConcurrentException("Unable to find method '" + name + "' on class '" + from + "' with types '"
				+ StringUtils.arrayToCommaDelimitedString(parameterTypes) + "'.");
		}
		ReflectionUtils.makeAccessible(method);
		return method;
	}

	private static Constructor<?> getDeclaredConstructor(Class<?> from, Class<?>... parameterTypes) {
		try {
			Constructor<?> c = from.getDeclaredConstructor(parameterTypes);
			c.setAccessible(true);
			return c;
		} catch (SecurityException e) {
			throw new FatalConcurrentException(String.format("Unable to access constructor (%s) on type '%s'.", StringUtils.arrayToCommaDelimitedString(parameterTypes), from.getName()), e);
		} catch (NoSuchMethodException e) {
			throw new FatalConcurrentException("Unexpected error - cannot locate ThreadLocalMap constructor.", e);
		}
	}

	/**
	 * Nested JDK classes are loaded by their binary names, with '$' separating outer and inner
	 * class.
	 */
	private static Class<?> classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new FatalConcurrentException("Unable to load class '" + name + "'.", e);
		}
	}

	/**
	 * Holds the entry object itself rather than a copy of its value, so get and set read and
	 * change the thread's live storage. The key and the lock are fixed when the view is built.
	 */
	private final class ThreadLocalMapEntryData implements ThreadLocalData {

		private final Object entry;

		private final ThreadLocal<?> threadLocal;

		private final ReadWriteLock lock;

		public ThreadLocalMapEntryData(Object entry) {
			this.entry = entry;
			try {
				// The key is null for a stale entry whose ThreadLocal was collected; such a view
				// then has no lock either.
				this.threadLocal = (ThreadLocal<?>) FIELD_REFERENT.get(entry);

				// Only ConcurrentThreadLocal keys supply a lock; values under any other key are
				// read and written without one.
				if (this.threadLocal instanceof ConcurrentThreadLocal) {
					lock = ((ConcurrentThreadLocal<?>) this.threadLocal).lock();
				} else {
					lock = null;
				}
			} catch (IllegalArgumentException e) {
				throw new FatalConcurrentException("Unable to get ThreadLocal from entry '" + entry + "'", e);
			} catch (IllegalAccessException e) {
				throw new FatalConcurrentException("Unable to access ThreadLocal in entry '" + entry + "'", e);
			}
		}

		@Override
		public ThreadLocal<?> getThreadLocal() {
			return threadLocal;
		}

		@Override
		public Object get() {
			// The lock is taken before the try block, so the finally clause releases it only after
			// it was actually acquired. The read lock lets several readers proceed together.
			lockRead();

			try {
				return FIELD_VALUE.get(entry);
			} catch (IllegalArgumentException e) {
				throw new FatalConcurrentException("Unable to get value from entry '" + entry + "'", e);
			} catch (IllegalAccessException e) {
				throw new FatalConcurrentException("Unable to access value in entry '" + entry + "'", e);
			} finally {
				unlockRead();
			}
		}

		@Override
		public void set(Object value) {
			// The write lock waits for current readers and blocks new ones until the value has
			// been replaced.
			lockWrite();

			try {
				FIELD_VALUE.set(entry, value);
			} catch (IllegalArgumentException e) {
				throw new FatalConcurrentException("Unable to set value from entry '" + entry + "'", e);
			} catch (IllegalAccessException e) {
				throw new FatalConcurrentException("Unable to access value in entry '" + entry + "'", e);
			} finally {
				unlockWrite();
			}
		}

		/**
		 * Each of these four helpers does nothing when the key supplied no lock, so get and set
		 * need no null checks of their own.
		 */
		private void lockRead() {
			if (lock != null) {
				lock.readLock().lock();
			}
		}

		private void unlockRead() {
			if (lock != null) {
				lock.readLock().unlock();
			}
		}

		private void lockWrite() {
			if (lock != null) {
				lock.writeLock().lock();
			}
		}

		private void unlockWrite() {
			if (lock != null) {
				lock.writeLock().unlock();
			}
		}
	}

}
