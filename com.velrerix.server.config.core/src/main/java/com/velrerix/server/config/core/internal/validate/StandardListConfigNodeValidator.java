/*
 * Validates a list configuration node by applying one element validator to each of its child
 * nodes, so nested lists or scalar rules can be combined. validate returns true only when the node
 * is a ListConfigNode and every element passes, and an empty list passes. Unlike the scalar
 * validators, it implements ConfigValidator directly. Calls are wrapped by EntryExitTraceAspect
 * advice, and runtime failures go to FFDCCoordinator before propagating, using the logger, join
 * point and aspect instance set by the static initializer.
 */
package com.velrerix.server.config.core.internal.validate;

import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ListConfigNode;
import com.velrerix.server.config.core.diagnostics.ConfigLogEvent;
import com.velrerix.server.serviceability.ffdc.aspects.FFDCCoordinator;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.aspects.EntryExitTraceAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * A list {@link ConfigNode} validator.
 * 
 * @see ListConfigNode
 */
final class StandardListConfigNodeValidator implements ConfigValidator {

    private static final LogService LOGGER;

    /**
     * Applied to every element. Any logging for a rejected element is done by this validator, not
     * by the list.
     */
    private final ConfigValidator listElementValidator;

    private static transient EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;

    private static final JoinPoint.StaticPart ajc$tjp_0;

    // Woven join point metadata and the per-type trace aspect instance.
    static {
        try {
            // Builds the join point description of validate for the trace advice, creates this
            // type's aspect instance and obtains the logger. Checked failures from Class.forName
            // go through rethrow$.
            Factory factory = new Factory("StandardListConfigNodeValidator.java",
                    Class.forName("com.velrerix.server.config.core.internal.validate.StandardListConfigNodeValidator"));
            ajc$tjp_0 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "validate",
                            "com.velrerix.server.config.core.internal.validate.StandardListConfigNodeValidator",
                            "com.velrerix.server.config.core.ConfigNode:", "configNode:", "", "boolean"), 57);
            ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance = EntryExitTraceAspect
                    .ajc$createAspectInstance("com.velrerix.server.config.core.internal.validate.StandardListConfigNodeValidator");
            LOGGER = LogServiceFactory.getLogService();
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Stores the element validator as given. A null one throws NullPointerException at the first
     * element, but an empty list still passes.
     */
    public StandardListConfigNodeValidator(ConfigValidator listElementValidator) {
        this.listElementValidator = listElementValidator;
    }

    public boolean validate(ConfigNode configNode) {
        try {
            // Entry advice runs only while the aspect's control-flow counter is not valid, and
            // both exit advices below share this guard.
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
                        .ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(
                                ajc$tjp_0);
            }
            boolean result;
            try {
                // Starts true so an empty list is valid. The variable is declared outside the try
                // so it is definitely assigned afterwards.
                result = true;

                try {
                    // The generic cast is unchecked: only the ListConfigNode type is tested here,
                    // not the element type. A null configNode passes the cast and fails at
                    // getNodes.
                    ListConfigNode<ConfigNode> listConfigNode = (ListConfigNode<ConfigNode>) configNode;
                    // The loop does not stop at the first failure, so every element is checked and
                    // logged. For example, with elements a, b, c where a and c fail, both are
                    // reported and the result is false.
                    for (ConfigNode node : listConfigNode.getNodes()) {
                        if (!this.listElementValidator.validate(node)) {
                            result = false;
                        }
                    }
                } catch (ClassCastException e) {
                    // This catch also spans the loop, so a ClassCastException escaping the element
                    // validator is reported as INVALID_LIST for this node.
                    LOGGER.log(ConfigLogEvent.INVALID_LIST, configNode.getPath());
                    result = false;
                }
            } catch (RuntimeException e) {
                // Other runtime failures, including those from element validators, go to
                // FFDCCoordinator and are rethrown unchanged.
                if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
                    FFDCCoordinator
                            .aspectOf()
                            .ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(
                                    e);
                }
                throw e;
            }

            boolean ajc$tempReturn = result;
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf()
                        .ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(
                                ajc$tjp_0);
            }
            return ajc$tempReturn;
        } catch (Throwable throwable) {
            // Throwing advice runs before the unchanged rethrow. Only unchecked exceptions and
            // errors reach here.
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
     * Throws any Throwable undeclared through an erased, unchecked cast. The return type only
     * allows the throw rethrow$(...) form.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
