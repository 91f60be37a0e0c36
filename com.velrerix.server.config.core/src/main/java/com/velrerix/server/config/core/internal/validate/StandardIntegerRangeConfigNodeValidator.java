/*
 * Accepts a configuration node only when it is a scalar whose String value parses as an int that
 * lies in a configured Range. validate parses first and only then tests membership, so unparseable
 * text and out-of-range numbers are logged as different ConfigLogEvents, each giving false. Calls
 * are wrapped by EntryExitTraceAspect advice, and runtime failures in the check go to
 * FFDCCoordinator before propagating. The static initializer sets the logger, join point
 * description and aspect instance that validate relies on.
 */
package com.velrerix.server.config.core.internal.validate;

import com.velrerix.server.common.math.Range;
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
 * An integer value range {@link ConfigNode} validator.
 */
final class StandardIntegerRangeConfigNodeValidator extends
        StandardScalarConfigNodeValidator {

    private static final LogService LOGGER;

    /**
     * Bounds to test against. Range.contains alone decides membership, including how each end is
     * treated.
     */
    private final Range<Integer> integerRange;

    private static transient EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;

    private static final JoinPoint.StaticPart ajc$tjp_0;

    // Woven join point metadata and the per-type trace aspect instance.
    static {
        try {
            // Builds the join point description of validate for the trace advice, creates this
            // type's aspect instance and obtains the logger. Checked failures from Class.forName
            // go through rethrow$.
            Factory factory = new Factory("StandardIntegerRangeConfigNodeValidator.java",
                    Class.forName("com.velrerix.server.config.core.internal.validate.StandardIntegerRangeConfigNodeValidator"));
            ajc$tjp_0 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "validate",
                            "com.velrerix.server.config.core.internal.validate.StandardIntegerRangeConfigNodeValidator",
                            "com.velrerix.server.config.core.ConfigNode:", "configNode:", "", "boolean"), 60);
            ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance = EntryExitTraceAspect
                    .ajc$createAspectInstance("com.velrerix.server.config.core.internal.validate.StandardIntegerRangeConfigNodeValidator");
            LOGGER = LogServiceFactory.getLogService();
        } catch (Throwable undeclared$) {
            // The throw ends the catch abruptly so the final fields are definitely assigned. A
            // failure surfaces as ExceptionInInitializerError.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Keeps the given Range by reference without checking it. A null range makes validate throw
     * NullPointerException for any parseable value.
     */
    public StandardIntegerRangeConfigNodeValidator(Range<Integer> integerRange) {
        this.integerRange = integerRange;
    }

    /** {@inheritDoc} */
    @Override
    public boolean validate(ConfigNode configNode) {
        try {
            // Entry advice runs only while the aspect's control-flow counter is not valid, and the
            // exit advices below use the same guard.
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
                        // A null configNode passes this cast, and getValue then throws
                        // NullPointerException into the RuntimeException handler.
                        scalarConfigNode = (ScalarConfigNode) configNode;
                    } catch (ClassCastException e) {
                        LOGGER.log(ConfigLogEvent.INVALID_SCALAR, configNode.getPath());
                        ajc$tempReturn = false;
                        break check;
                    }

                    try {
                        // Parsing happens before contains, so a non-integer never reaches the
                        // range, and the parsed int is boxed to Integer for the test. For example,
                        // with a range of 1 to 10, 5 passes, 11 is logged as INTEGER_OUT_OF_RANGE
                        // with the raw text, and abc is logged as INVALID_INTEGER.
                        if (!this.integerRange.contains(Integer
                                .parseInt((String) scalarConfigNode.getValue()))) {
                            LOGGER
                                    .log(ConfigLogEvent.INTEGER_OUT_OF_RANGE,
                                            scalarConfigNode.getPath(),
                                            scalarConfigNode.getValue());
                            ajc$tempReturn = false;
                        } else {
                            ajc$tempReturn = true;
                        }
                    } catch (NumberFormatException e) {
                        // Catches only parse failures, including a null value. A non-String value
                        // fails the cast with ClassCastException and falls through to the
                        // RuntimeException handler.
                        LOGGER.log(ConfigLogEvent.INVALID_INTEGER,
                                scalarConfigNode.getPath(), scalarConfigNode.getValue());
                        ajc$tempReturn = false;
                    }
                } catch (RuntimeException e) {
                    // Runtime failures are handed to FFDCCoordinator and then rethrown, so the
                    // caller and the throwing trace advice both see them.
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
            // Throwing advice runs before the unchanged rethrow. Only unchecked exceptions and
            // errors arrive here, so no throws clause is needed.
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
                        .ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(
                                throwable, ajc$tjp_0);
            }
            throw throwable;
        }
    }

    /**
     * Returns the aspect instance created in the static initializer, used by each advice call in
     * validate.
     */
    public static EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf() {
        return ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;
    }

    /**
     * Throws any Throwable undeclared through an erased, unchecked cast. The RuntimeException
     * return type only serves the throw rethrow$(...) form.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
