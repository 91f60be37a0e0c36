/*
 * Keeps a per-thread record of the calling method and line number, which tracers read when they
 * build entries. A thread that never set a context, or cleared it, gets the shared ("unknown", -1)
 * context, so getContext never returns null.
 */
package com.velrerix.server.serviceability.tracing;

public final class CallContextHolder {
    /**
     * This is a plain ThreadLocal rather than an inheritable one, so threads started later do not
     * see the parent's context.
     */
    private static final ThreadLocal<CallContext> CALL_CONTEXT = new ThreadLocal<CallContextHolder.CallContext>();

    /**
     * A line number of -1 keeps TraceEntry from adding a "(line)" suffix to the source.
     */
    private static final CallContext UNKNOWN_CONTEXT = new CallContext("unknown", -1);

    public static void setContext(String callingMethod, int lineNumber) {
        CALL_CONTEXT.set(new CallContext(callingMethod, lineNumber));
    }

    /**
     * Setting null has the same effect on getContext as never setting a value: later reads fall
     * back to UNKNOWN_CONTEXT.
     */
    public static void clearContext() {
        CALL_CONTEXT.set(null);
    }

    public static CallContext getContext() {
        return CALL_CONTEXT.get() == null ? UNKNOWN_CONTEXT : CALL_CONTEXT.get();
    }

    public static final class CallContext {
        private final String callingMethod;
        private final int lineNumber;
        public CallContext(String methodName, int lineNumber) {
            callingMethod = methodName;
            this.lineNumber = lineNumber;
        }
        public String getCallingMethod() {
            return callingMethod;
        }
        public int getLineNumber() {
            return lineNumber;
        }

    }
}
