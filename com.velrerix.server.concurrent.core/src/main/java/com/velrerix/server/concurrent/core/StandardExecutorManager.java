/*
 * Creates thread-pool and scheduled executors on behalf of subsystems and publishes an
 * ExecutorServiceInfo OSGi service describing each one. Every executor goes through
 * registerAndRecord, which first publishes the info service and then records the executor, its
 * owning subsystem and that registration in a shared tracker. The constructor uses the same path
 * to build a default executor and a default scheduled executor, then also registers each under its
 * executor interface with a name property. shutdown withdraws only those two interface
 * registrations. Every method runs its body between entry/exit tracing advice, and reports a
 * RuntimeException to the FFDC coordinator before rethrowing it.
 */
package com.velrerix.server.concurrent.core;

import com.velrerix.server.concurrent.core.diagnostics.FatalConcurrentException;
import com.velrerix.server.kernel.core.Subsystem;
import com.velrerix.server.kernel.core.SubsystemRegistry;
import com.velrerix.server.management.proxy.concurrent.ExecutorServiceInfo;
import com.velrerix.server.serviceability.ffdc.aspects.FFDCCoordinator;
import com.velrerix.server.serviceability.tracing.TracingService;
import com.velrerix.server.serviceability.tracing.aspects.EntryExitTraceAspect;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Package-private and final, so code outside this package sees it through ExecutorManager.
 */
final class StandardExecutorManager implements ExecutorManager {

	/**
	 * Passed to every pool, both plain and scheduled, when it is constructed.
	 */
	private final ThreadManager threadManager;

	/**
	 * Shared by all create calls: each executor is recorded here with its owner subsystem and the
	 * registration of its info service.
	 */
	private final ConcurrentWeakServiceRegistrationTracker<ExecutorServiceStatistics, Subsystem> subsystemExecutors = new ConcurrentWeakServiceRegistrationTracker<ExecutorServiceStatistics, Subsystem>();

	/**
	 * Kept so that shutdown can withdraw the default ExecutorService registration made in the
	 * constructor.
	 */
	private final ServiceRegistration defaultExecutorRegistration;

	private final ServiceRegistration defaultScheduledExecutorRegistration;

	private static final String DEFAULT_EXECUTOR_NAME = "default-executor";

	private static final String DEFAULT_SCHEDULED_EXECUTOR_NAME = "default-scheduled-executor";

	/**
	 * Used both for the default executor registrations and for every ExecutorServiceInfo
	 * registration.
	 */
	private final BundleContext bundleContext;

	/**
	 * Handed to plain thread pools only; the scheduled pool constructor is not given it.
	 */
	private final TracingService tracingService;

	public StandardExecutorManager(ThreadManager threadManager, SubsystemRegistry subsystemRegistry,
			BundleContext bundleContext, TracingService tracingService) {
		this.threadManager = threadManager;
		this.bundleContext = bundleContext;
		this.tracingService = tracingService;

		Bundle serverConcurrentBundle = bundleContext.getBundle();
		// The default executors are owned by the subsystem that contains this bundle, so they are
		// tracked like any other subsystem's executors.
		Subsystem thisSubsystem = subsystemRegistry.getSubsystemByBundle(serverConcurrentBundle);

		// A pool with 5 core and 5 maximum threads, a 30 second keep-alive and a
		// LinkedBlockingQueue built without a capacity, which bounds it only at Integer.MAX_VALUE.
		// Going through newExecutorService also publishes its info service and records it in the
		// tracker.
		ExecutorService defaultExecutor = newExecutorService(DEFAULT_EXECUTOR_NAME, thisSubsystem, 5, 5, 30L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		Properties properties = new Properties();
		properties.put(EXECUTOR_NAME_KEY, DEFAULT_EXECUTOR_NAME);
		// This second registration exposes the executor itself under the ExecutorService
		// interface, distinct from the info service registered during creation.
		this.defaultExecutorRegistration = bundleContext.registerService(ExecutorService.class.getName(),
			defaultExecutor, properties);

		ScheduledExecutorService defaultScheduledExecutor = newScheduledExecutorService(DEFAULT_SCHEDULED_EXECUTOR_NAME,
			thisSubsystem, 5);
		// A fresh Properties keeps the plain executor's name key off the scheduled executor's
		// registration.
		properties = new Properties();
		properties.put(SCHEDULED_EXECUTOR_NAME_KEY, DEFAULT_SCHEDULED_EXECUTOR_NAME);
		this.defaultScheduledExecutorRegistration = bundleContext.registerService(
			ScheduledExecutorService.class.getName(), defaultScheduledExecutor, properties);
	}

	/**
	 * Same as the seven-argument overload, except that the given RejectedExecutionHandler is
	 * passed on to the pool.
	 */
	public ServerExecutorService newExecutorService(String name, Subsystem owner, int coreSize, int maxSize,
			long keepAlivePeriod, TimeUnit keepAliveUnit, BlockingQueue<Runnable> queue,
			RejectedExecutionHandler rejectedExecutionHandler) {
		try {
			// Tracing advice runs only when the aspect's control-flow counter is not valid, that
			// is, when this call is not already inside the flow that counter tracks; the same
			// guard precedes every advice call in this class.
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(
						newExecutorServiceWithHandlerJoinPoint);
			}

			ServerExecutorService service;

			try {
				ServerThreadPoolExecutor executorService = new ServerThreadPoolExecutor(coreSize, maxSize,
					keepAlivePeriod, keepAliveUnit, this.threadManager, queue, name, rejectedExecutionHandler,
					tracingService);

				// The pool is built before it is published; if publishing or recording throws, the
				// pool object is dropped and the caller gets the exception.
				service = registerAndRecord(owner, executorService);
			} catch (RuntimeException e) {
				// A RuntimeException is reported to FFDC here and then also reaches the outer
				// Throwable handler, so it is both captured and traced as an exit by exception.
				if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
					FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(
						e);
				}
				throw e;
			}

			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(
						newExecutorServiceWithHandlerJoinPoint);
			}

			return service;
		} catch (Throwable e) {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(
						e, newExecutorServiceWithHandlerJoinPoint);
			}
			throw e;
		}
	}

	/**
	 * Seven-argument form: the pool is built without a RejectedExecutionHandler argument, so
	 * rejection follows whatever ServerThreadPoolExecutor uses by default.
	 */
	public ServerExecutorService newExecutorService(String name, Subsystem owner, int coreSize, int maxSize,
			long keepAlivePeriod, TimeUnit keepAliveUnit, BlockingQueue<Runnable> queue) {
		try {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(
						newExecutorServiceJoinPoint);
			}

			ServerExecutorService service;

			try {
				ServerThreadPoolExecutor executorService = new ServerThreadPoolExecutor(coreSize, maxSize,
					keepAlivePeriod, keepAliveUnit, this.threadManager, queue, name, tracingService);

				service = registerAndRecord(owner, executorService);
			} catch (RuntimeException e) {
				if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
					FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(
						e);
				}
				throw e;
			}

			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(
						newExecutorServiceJoinPoint);
			}

			return service;
		} catch (Throwable e) {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(
						e, newExecutorServiceJoinPoint);
			}
			throw e;
		}
	}

	/**
	 * Scheduled pools take only a core size and a name; no queue, keep-alive or tracing service is
	 * passed.
	 */
	public ServerScheduledExecutorService newScheduledExecutorService(String name, Subsystem owner, int coreSize) {
		try {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(
						newScheduledExecutorServiceJoinPoint);
			}

			ServerScheduledExecutorService service;

			try {
				ServerScheduledThreadPoolExecutor executorService = new ServerScheduledThreadPoolExecutor(coreSize,
					this.threadManager, name);

				// Goes through the same publish-and-record path as plain pools, so scheduled pools
				// also appear in the tracker.
				service = registerAndRecord(owner, executorService);
			} catch (RuntimeException e) {
				if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
					FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(
						e);
				}
				throw e;
			}

			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(
						newScheduledExecutorServiceJoinPoint);
			}

			return service;
		} catch (Throwable e) {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(
						e, newScheduledExecutorServiceJoinPoint);
			}
			throw e;
		}
	}

	/**
	 * Returns the same instance typed as its concrete class, so callers get it as a
	 * ServerExecutorService or ServerScheduledExecutorService without a cast. Private methods use
	 * a separate set of before/after advice from the public ones.
	 */
	private <T extends ExecutorServiceStatistics> T registerAndRecord(Subsystem owner, T executorService) {
		try {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$4$35a5c048(
						registerAndRecordJoinPoint);
			}

			try {
				// Publishing comes first because the tracker is given the resulting registration;
				// if publishing fails, nothing is recorded.
				ServiceRegistration registration = publishThreadPoolExecutorInfo(executorService);
				this.subsystemExecutors.record(executorService, owner, registration);
			} catch (RuntimeException e) {
				if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
					FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(
						e);
				}
				throw e;
			}

			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$5$35a5c048(
						registerAndRecordJoinPoint);
			}

			return executorService;
		} catch (Throwable e) {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$6$35a5c048(
						e, registerAndRecordJoinPoint);
			}
			throw e;
		}
	}

	/**
	 * Registers a StandardExecutorServiceInfo wrapper around the executor with no service
	 * properties and returns the registration.
	 */
	private ServiceRegistration publishThreadPoolExecutorInfo(ExecutorServiceStatistics service) {
		try {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$4$35a5c048(
						publishThreadPoolExecutorInfoJoinPoint);
			}

			ServiceRegistration registration;

			try {
				try {
					registration = this.bundleContext.registerService(ExecutorServiceInfo.class.getName(),
						new StandardExecutorServiceInfo(service), null);
				} catch (Exception e) {
					// Any failure from registerService, for example the IllegalStateException OSGi
					// throws once the bundle context is no longer valid, is wrapped here.
					// FatalConcurrentException must be unchecked, as this method declares no
					// throws clause, so it also passes through the FFDC handler below.
					throw new FatalConcurrentException("Unable to publish thread pool information.", e);
				}
			} catch (RuntimeException e) {
				if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
					FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(
						e);
				}
				throw e;
			}

			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$5$35a5c048(
						publishThreadPoolExecutorInfoJoinPoint);
			}

			return registration;
		} catch (Throwable e) {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$6$35a5c048(
						e, publishThreadPoolExecutorInfoJoinPoint);
			}
			throw e;
		}
	}

	/**
	 * Withdraws the two default interface registrations made in the constructor; it does not
	 * itself shut down any executor or touch the info registrations held in the tracker.
	 */
	public void shutdown() {
		try {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(
						shutdownJoinPoint);
			}

			try {
				this.defaultExecutorRegistration.unregister();
				// Runs only if the first unregister succeeds; an exception from the first, such as
				// OSGi's IllegalStateException for an already withdrawn registration, leaves the
				// scheduled registration in place.
				this.defaultScheduledExecutorRegistration.unregister();
			} catch (RuntimeException e) {
				if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
					FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(
						e);
				}
				throw e;
			}

			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(
						shutdownJoinPoint);
			}
		} catch (Throwable e) {
			if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
				ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
					.ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(
						e, shutdownJoinPoint);
			}
			throw e;
		}
	}

	/**
	 * Property key whose value is the default executor's name on its ExecutorService registration.
	 */
	private static final String EXECUTOR_NAME_KEY = "com.velrerix.server.concurrent.executor.name";

	private static final String SCHEDULED_EXECUTOR_NAME_KEY = "com.velrerix.server.concurrent.scheduledexecutor.name";
	/**
	 * Static join point descriptions, one per traced method, each passed to every advice call of
	 * that method.
	 */
	private static final JoinPoint.StaticPart newExecutorServiceWithHandlerJoinPoint;
	private static final JoinPoint.StaticPart newExecutorServiceJoinPoint;
	private static final JoinPoint.StaticPart newScheduledExecutorServiceJoinPoint;
	private static final JoinPoint.StaticPart registerAndRecordJoinPoint;
	private static final JoinPoint.StaticPart publishThreadPoolExecutorInfoJoinPoint;
	private static final JoinPoint.StaticPart shutdownJoinPoint;
	/**
	 * Per-type aspect instance created during class initialization and returned by the accessor
	 * below.
	 */
	private static transient EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;

	// Looked up reflectively by the per-type-within tracing aspect.
	public static EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf() {
		// Set once in the static initializer, so it is available to every instance method once the
		// class has loaded.
		return ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;
	}

	static {
		try {
			// Builds each join point's method signature from the declaring type, parameter types,
			// parameter names and return type, all given as strings that must match the real
			// methods.
			Factory factory = new Factory("StandardExecutorManager.java",
				Class.forName("com.velrerix.server.concurrent.core.StandardExecutorManager"));
			newExecutorServiceWithHandlerJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "newExecutorService",
					"com.velrerix.server.concurrent.core.StandardExecutorManager",
					"java.lang.String:com.velrerix.server.kernel.core.Subsystem:int:int:long:java.util.concurrent.TimeUnit:java.util.concurrent.BlockingQueue:java.util.concurrent.RejectedExecutionHandler:",
					"name:owner:coreSize:maxSize:keepAlivePeriod:keepAliveUnit:queue:rejectedExecutionHandler:", "",
					"com.velrerix.server.concurrent.core.ServerExecutorService"), 104);
			newExecutorServiceJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "newExecutorService",
					"com.velrerix.server.concurrent.core.StandardExecutorManager",
					"java.lang.String:com.velrerix.server.kernel.core.Subsystem:int:int:long:java.util.concurrent.TimeUnit:java.util.concurrent.BlockingQueue:",
					"name:owner:coreSize:maxSize:keepAlivePeriod:keepAliveUnit:queue:", "",
					"com.velrerix.server.concurrent.core.ServerExecutorService"), 114);
			newScheduledExecutorServiceJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "newScheduledExecutorService",
					"com.velrerix.server.concurrent.core.StandardExecutorManager",
					"java.lang.String:com.velrerix.server.kernel.core.Subsystem:int:", "name:owner:coreSize:", "",
					"com.velrerix.server.concurrent.core.ServerScheduledExecutorService"), 123);
			registerAndRecordJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "registerAndRecord",
					"com.velrerix.server.concurrent.core.StandardExecutorManager",
					"com.velrerix.server.kernel.core.Subsystem:com.velrerix.server.concurrent.core.ExecutorServiceStatistics:",
					"owner:executorService:", "", "com.velrerix.server.concurrent.core.ExecutorServiceStatistics"),
				135);
			publishThreadPoolExecutorInfoJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "publishThreadPoolExecutorInfo",
					"com.velrerix.server.concurrent.core.StandardExecutorManager",
					"com.velrerix.server.concurrent.core.ExecutorServiceStatistics:", "service:", "",
					"org.osgi.framework.ServiceRegistration"), 148);
			shutdownJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "shutdown",
					"com.velrerix.server.concurrent.core.StandardExecutorManager", "", "", "", "void"), 156);
			ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance = EntryExitTraceAspect.ajc$createAspectInstance("com.velrerix.server.concurrent.core.StandardExecutorManager");
		} catch (Throwable t) {
			// Any failure here escapes class initialization, so the class cannot be loaded and no
			// manager can be created.
			throw rethrow(t);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased and so never checked; a checked Throwable passes through without
		// being declared or wrapped. The RuntimeException return type only lets callers write
		// throw rethrow(t), since this line always throws.
		throw (T) thrown;
	}
}
