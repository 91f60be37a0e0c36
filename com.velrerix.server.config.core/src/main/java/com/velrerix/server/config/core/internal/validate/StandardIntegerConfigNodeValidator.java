/*
 * Accepts a configuration node only when it is a scalar whose value is a String that
 * Integer.parseInt accepts. validate casts and parses, and logs a ConfigLogEvent for each
 * rejection before returning false; the parsed number itself is discarded. Calls to validate are
 * wrapped by EntryExitTraceAspect advice, and runtime failures inside the check go to
 * FFDCCoordinator before propagating. The static initializer sets the logger, join point
 * description and aspect instance that validate depends on.
 */
package com.velrerix.server.config.core.internal.validate;

import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ScalarConfigNode;
import com.velrerix.server.config.core.diagnostics.ConfigLogEvent;
import com.velrerix.server.serviceability.ffdc.aspects.FFDCCoordinator;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.aspects.EntryExitTraceAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Holds no instance fields, so one instance can check any number of nodes. Its static state is set
 * once by the initializer below.
 */
final class StandardIntegerConfigNodeValidator extends
        StandardScalarConfigNodeValidator {

    private static final LogService LOGGER;

    private static transient EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;

    private static final JoinPoint.StaticPart ajc$tjp_0;

    // Woven join point metadata and the per-type trace aspect instance.
    static {
        try {
            // Builds the join point description of validate for the trace advice, creates this
            // type's aspect instance and obtains the logger. Checked failures from Class.forName
            // go through rethrow$.
            Factory factory = new Factory("StandardIntegerConfigNodeValidator.java",
                    Class.forName("com.velrerix.server.config.core.internal.validate.StandardIntegerConfigNodeValidator"));
            ajc$tjp_0 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "validate",
                            "com.velrerix.server.config.core.internal.validate.StandardIntegerConfigNodeValidator",
                            "com.velrerix.server.config.core.ConfigNode:", "configNode:", "", "boolean"), 48);
            ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance = EntryExitTraceAspect
                    .ajc$createAspectInstance("com.velrerix.server.config.core.internal.validate.StandardIntegerConfigNodeValidator");
            LOGGER = LogServiceFactory.getLogService();
        } catch (Throwable undeclared$) {
            // The throw makes the catch end abruptly so the final fields stay definitely assigned.
            // A failure here surfaces as ExceptionInInitializerError.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Returns true only for a parseable integer string. It returns false for a non-scalar node or
     * unparseable text, and any other runtime failure propagates.
     */
    @Override
    public boolean validate(ConfigNode configNode) {
        try {
            // Entry advice runs only while the aspect's control-flow counter is not valid, as do
            // the exit advices below.
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
                        .ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(
                                ajc$tjp_0);
            }
            boolean ajc$tempReturn;
            check: {
                try {
                    ScalarConfigNode scalarConfigNode = null;
                    try {
                        // A null configNode passes this cast. The later parse then gets a
                        // NullPointerException from getValue, which is not logged as
                        // INVALID_SCALAR.
                        scalarConfigNode = (ScalarConfigNode) configNode;
                    } catch (ClassCastException e) {
                        LOGGER.log(ConfigLogEvent.INVALID_SCALAR, configNode.getPath());
                        ajc$tempReturn = false;
                        break check;
                    }

                    try {
                        // parseInt accepts an optional sign and decimal digits within int range.
                        // For example, 42 and -7 pass, while 4.2, an empty string, 2147483648 or
                        // text with spaces throw NumberFormatException, as does a null value. A
                        // value that is not a String fails the cast with ClassCastException, which
                        // reaches the RuntimeException handler instead.
                        Integer.parseInt((String) scalarConfigNode.getValue());
                        ajc$tempReturn = true;
                    } catch (NumberFormatException e) {
                        LOGGER.log(ConfigLogEvent.INVALID_INTEGER,
                                scalarConfigNode.getPath(), scalarConfigNode.getValue());
                        ajc$tempReturn = false;
                    }
                } catch (RuntimeException e) {
                    // Runtime failures are handed to FFDCCoordinator and rethrown unchanged. The
                    // outer handler then runs the throwing trace advice.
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
            // Only unchecked exceptions and errors reach here, so the rethrow needs no throws
            // clause on validate.
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
                        .ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(
                                throwable, ajc$tjp_0);
            }
            throw throwable;
        }
    }

    /**
     * Returns the aspect instance created in the static initializer, used by every advice call in
     * validate.
     */
    public static EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf() {
        return ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;
    }

    /**
     * Throws any Throwable undeclared: the unchecked cast to T is erased. The return type only
     * lets callers write throw rethrow$(...).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
