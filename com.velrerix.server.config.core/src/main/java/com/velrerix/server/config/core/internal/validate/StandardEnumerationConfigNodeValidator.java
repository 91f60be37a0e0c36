/*
 * Accepts a configuration node only when it is a scalar whose value, turned into a string, is one
 * of a fixed set of allowed strings. The constructor copies the allowed strings once. validate
 * then casts the node, looks the string up, and logs a ConfigLogEvent for each rejection before
 * returning false. Every call to validate is wrapped by EntryExitTraceAspect entry, normal-exit
 * and throwing advice, and runtime failures inside the check go to FFDCCoordinator before they
 * propagate. The static initializer must finish first, because it sets the logger, the join point
 * description and the aspect instance that validate reads.
 */
package com.velrerix.server.config.core.internal.validate;

import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ScalarConfigNode;
import com.velrerix.server.config.core.diagnostics.ConfigLogEvent;
import com.velrerix.server.serviceability.ffdc.aspects.FFDCCoordinator;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.aspects.EntryExitTraceAspect;

import java.util.HashSet;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * An enumeration {@link ConfigNode} validator.
 */
final class StandardEnumerationConfigNodeValidator extends
        StandardScalarConfigNodeValidator {

    private static final LogService LOGGER;

    /**
     * Allowed values, held in a private copy so later changes to the caller's set do not affect
     * validation. Lookups are exact and case-sensitive.
     */
    private final Set<String> values;

    private static transient EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;

    private static final JoinPoint.StaticPart ajc$tjp_0;

    // Woven join point metadata and the per-type trace aspect instance.
    static {
        try {
            // Builds the join point description of validate that the trace advice receives,
            // creates this type's trace aspect instance and obtains the logger. Class.forName can
            // throw a checked exception, which is routed through rethrow$.
            Factory factory = new Factory("StandardEnumerationConfigNodeValidator.java",
                    Class.forName("com.velrerix.server.config.core.internal.validate.StandardEnumerationConfigNodeValidator"));
            ajc$tjp_0 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "validate",
                            "com.velrerix.server.config.core.internal.validate.StandardEnumerationConfigNodeValidator",
                            "com.velrerix.server.config.core.ConfigNode:", "configNode:", "", "boolean"), 65);
            ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance = EntryExitTraceAspect
                    .ajc$createAspectInstance("com.velrerix.server.config.core.internal.validate.StandardEnumerationConfigNodeValidator");
            LOGGER = LogServiceFactory.getLogService();
        } catch (Throwable undeclared$) {
            // rethrow$ never returns. Writing throw lets the catch end abruptly, so the final
            // fields count as definitely assigned. An exception here leaves the class
            // uninitialized and surfaces as ExceptionInInitializerError.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Copies the given set into a new HashSet presized to its size. A null set fails here with
     * NullPointerException.
     */
    public StandardEnumerationConfigNodeValidator(Set<String> values) {
        this.values = new HashSet<String>(values.size());
        for (String value : values) {
            this.values.add(value);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean validate(ConfigNode configNode) {
        try {
            // Entry advice runs only while the aspect's control-flow counter is not valid. The
            // same test guards the normal-exit and throwing advice below.
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
                        .ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(
                                ajc$tjp_0);
            }
            boolean ajc$tempReturn;
            // The labelled block lets the not-a-scalar case leave with false and still reach the
            // normal-exit advice.
            check: {
                try {
                    ScalarConfigNode scalarConfigNode = null;
                    try {
                        // A null configNode passes this cast and fails later at getValue. It then
                        // goes through the RuntimeException handler rather than being logged as
                        // INVALID_SCALAR.
                        scalarConfigNode = (ScalarConfigNode) configNode;
                    } catch (ClassCastException e) {
                        LOGGER.log(ConfigLogEvent.INVALID_SCALAR, configNode.getPath());
                        ajc$tempReturn = false;
                        break check;
                    }

                    // Compares the value's toString form, so any value type can be checked. With
                    // allowed values {on, off}, a value of ON is rejected and logged with its path
                    // and raw value. A null value throws NullPointerException.
                    if (!this.values.contains(scalarConfigNode.getValue().toString())) {
                        LOGGER.log(ConfigLogEvent.INVALID_ENUMERATION_VALUE,
                                scalarConfigNode.getPath(), scalarConfigNode.getValue());
                        ajc$tempReturn = false;
                    } else {
                        ajc$tempReturn = true;
                    }
                } catch (RuntimeException e) {
                    // Runtime failures are reported to FFDCCoordinator and rethrown, so callers
                    // still see them. The outer handler then also runs the throwing trace advice.
                    if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
                        FFDCCoordinator
                                .aspectOf()
                                .ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(
                                        e);
                    }
                    throw e;
                }
            }
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
                        .ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(
                                ajc$tjp_0);
            }
            return ajc$tempReturn;
        } catch (Throwable throwable) {
            // Throwing advice runs before the exception is rethrown unchanged. Only unchecked
            // exceptions and errors can reach here, so validate needs no throws clause.
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
                        .ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(
                                throwable, ajc$tjp_0);
            }
            throw throwable;
        }
    }

    /**
     * Returns the trace aspect instance created in the static initializer; validate uses it for
     * all three kinds of advice.
     */
    public static EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf() {
        return ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;
    }

    /**
     * Throws any Throwable without declaring it. The cast to T is unchecked and erased, so a
     * checked exception passes through. The RuntimeException return type only lets callers write
     * throw rethrow$(...).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
