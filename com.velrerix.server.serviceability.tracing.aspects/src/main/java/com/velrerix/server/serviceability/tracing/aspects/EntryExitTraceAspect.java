package com.velrerix.server.serviceability.tracing.aspects;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.internal.CFlowCounter;

import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.CallContextHolder;
import com.velrerix.server.serviceability.tracing.EntryExitTraceLevel;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.internal.InternalTracerFactory;

/**
 * Per-type aspect, written in the form ajc compiles an aspect to, that traces entry to and exit from
 * the methods of the woven type it was created for. Advice 1-3 apply to public methods (traced at
 * INFO) and 4-6 to private ones (DEBUG), unless the method has an {@link EntryExitTraceLevel}. The
 * cflow counter is held while the advice runs, so the woven code skips the advice for any woven
 * method called while tracing. The traced method's location is cleared from the thread on exit.
 */
public final class EntryExitTraceAspect {

    /**
     * The woven code checks isValid() on this counter before each advice call. The counter is held
     * per thread, so tracing on one thread does not suppress advice on another.
     */
    public static final CFlowCounter ajc$cflowCounter$0 = new CFlowCounter();

    private final Tracer tracer;

    /**
     * One tracer per woven class, named after the name the woven class passes in.
     */
    private EntryExitTraceAspect(String className) {
        this.tracer = InternalTracerFactory.createTracer(className);
    }

    public static EntryExitTraceAspect ajc$createAspectInstance(String className) {
        return new EntryExitTraceAspect(className);
    }

    public void ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(JoinPoint.StaticPart joinPoint) {
        trace(joinPoint, Level.INFO, true, null);
    }

    public void ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(JoinPoint.StaticPart joinPoint) {
        trace(joinPoint, Level.INFO, false, null);
    }

    public void ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(Throwable t, JoinPoint.StaticPart joinPoint) {
        trace(joinPoint, Level.INFO, false, t);
    }

    public void ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$4$35a5c048(JoinPoint.StaticPart joinPoint) {
        trace(joinPoint, Level.DEBUG, true, null);
    }

    public void ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$5$35a5c048(JoinPoint.StaticPart joinPoint) {
        trace(joinPoint, Level.DEBUG, false, null);
    }

    public void ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$6$35a5c048(Throwable t, JoinPoint.StaticPart joinPoint) {
        trace(joinPoint, Level.DEBUG, false, t);
    }

    private void trace(JoinPoint.StaticPart joinPoint, Level defaultLevel, boolean entry, Throwable t) {
        // Raised before anything else, so any woven method reached from the tracer or publisher
        // skips its advice. It is lowered in finally, so a failure while tracing cannot leave
        // advice switched off on this thread.
        ajc$cflowCounter$0.inc();
        try {
            String methodName = joinPoint.getSignature().getName();
            // Set on exit as well as on entry, so the exit entry also carries the method's
            // location.
            CallContextHolder.setContext(methodName, joinPoint.getSourceLocation().getLine());
            Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
            // getMethod can return null. The default level is used then.
            EntryExitTraceLevel traceLevel = method == null ? null : method.getAnnotation(EntryExitTraceLevel.class);
            // An EntryExitTraceLevel annotation overrides the public/private default in both
            // directions.
            Level level = traceLevel == null ? defaultLevel : traceLevel.value();
            if (entry) {
                this.tracer.traceEntry(level, methodName);
            } else if (t == null) {
                this.tracer.traceExit(level, methodName);
            } else {
                this.tracer.traceExit(level, methodName, t);
            }
            if (!entry) {
                // The location is the traced method's only while it runs.
                CallContextHolder.clearContext();
            }
        } finally {
            ajc$cflowCounter$0.dec();
        }
    }
}
