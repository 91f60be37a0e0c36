/*
 * Gives an OSGi bundle XML application context a chained thread context class loader that tries
 * the context's own class loader first, then the loader the calling thread already had. The
 * instance initializer registers a provider that delegates to getContextClassLoader, so Spring DM
 * picks up this chain.
 */
package com.velrerix.server.deployer.app.spring;

import java.net.URL;

import org.springframework.context.ApplicationContext;
import org.springframework.osgi.context.support.ContextClassLoaderProvider;
import org.springframework.osgi.context.support.OsgiBundleXmlApplicationContext;

public class GenericModuleOsgiBundleXmlApplicationContext extends
		OsgiBundleXmlApplicationContext {

	// Spring DM sets the thread context class loader from its provider, not from getContextClassLoader().
	{
		setContextClassLoaderProvider(new ContextClassLoaderProvider() {
			public ClassLoader getContextClassLoader() {
				return GenericModuleOsgiBundleXmlApplicationContext.this.getContextClassLoader();
			}
		});
	}

	public GenericModuleOsgiBundleXmlApplicationContext() {
		super();
	}

	public GenericModuleOsgiBundleXmlApplicationContext(ApplicationContext parent) {
		super(parent);
	}

	public GenericModuleOsgiBundleXmlApplicationContext(String[] configLocations,
			ApplicationContext parent) {
		super(configLocations, parent);
	}

	public GenericModuleOsgiBundleXmlApplicationContext(String[] configLocations) {
		super(configLocations);
	}

	/**
	 * Builds a new chain on each call, capturing the calling thread's current context loader at
	 * that moment.
	 */
	protected final ClassLoader getContextClassLoader() {
		return new ChainedClassLoader(new ClassLoader[] { getClassLoader(),
				Thread.currentThread().getContextClassLoader() });
	}

	public class ChainedClassLoader extends ClassLoader {

		private final ClassLoader[] loaders;

		public ChainedClassLoader(ClassLoader[] loaders) {
			super();
			// The array is cloned, so later changes by the caller cannot alter the lookup order.
			this.loaders = loaders.clone();
		}

		@Override
		public URL getResource(String name) {
			URL result = null;

			// The first non-null result in array order wins; null if every loader misses.
			for (ClassLoader loader : loaders) {
				result = loader.getResource(name);

				if (result != null) {
					break;
				}
			}

			return result;
		}

		@Override
		public Class<?> loadClass(String name) throws ClassNotFoundException {
			Class<?> clazz = null;

			// A ClassNotFoundException moves on to the next loader; any other exception propagates
			// at once.
			for (ClassLoader loader : loaders) {
				try {
					clazz = loader.loadClass(name);
					break;
				} catch (ClassNotFoundException e) {
					// Ignore
				}
			}

			// Reached only when every loader threw ClassNotFoundException.
			if (clazz == null) {
				throw new ClassNotFoundException(name);
			}

			return clazz;
		}
	}
}
