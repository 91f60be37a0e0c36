/*
 * Static precondition checks that pass each test to Spring's Assert and turn any RuntimeException
 * it throws into a FatalAssertionException. Every method returns normally when its condition holds
 * and throws otherwise. The exception carries the caller's message, which the two type checks
 * extend with details about the types involved. The class holds no state and cannot be
 * instantiated.
 */
package com.velrerix.server.serviceability.ffdc;

import java.util.Collection;
import java.util.Map;

/**
 * {@link Assert} wraps Spring's {@link org.springframework.util.Assert}.
 * 
 * If an assertion fails, a {@link FatalAssertionException} is thrown.
 */
final public class Assert {
    /**
     * Thrown by every check in this class in place of the Spring exception, with only a message.
     */
    static public final class FatalAssertionException extends FatalServerException {
        private static final long serialVersionUID = -4633344457818398425L;

        public FatalAssertionException(final String message) {
            super(message);
        }
    }

    /**
     * The message is formatted before the check, so formatting happens on every call, even when
     * the expression holds; for example isTrue(false, "size %d", 3) throws with "size 3".
     */
    public static void isTrue(boolean expression, String message, Object... messageParams) {
        final String msg = String.format(message, messageParams);
        try {
            org.springframework.util.Assert.isTrue(expression, msg);
        } catch (final RuntimeException e) {
            throw new FatalAssertionException(msg);
        }
    }

    /**
     * Negates the expression and reuses Spring's isTrue, so only a false expression passes.
     */
    public static void isFalse(boolean expression, String message) {
        try {
            org.springframework.util.Assert.isTrue(!expression, message);
        } catch (final RuntimeException e) {
            throw new FatalAssertionException(message);
        }
    }

    public static void isNull(Object object, String message) {
        try {
            org.springframework.util.Assert.isNull(object, message);
        } catch (final RuntimeException e) {
            throw new FatalAssertionException(message);
        }
    }

    public static void notNull(Object object, String message) {
        try {
            org.springframework.util.Assert.notNull(object, message);
        } catch (final RuntimeException e) {
            throw new FatalAssertionException(message);
        }
    }

    /**
     * Spring's hasLength fails for null or "", but a string of spaces such as " " passes.
     */
    public static void hasLength(String text, String message) {
        try {
            org.springframework.util.Assert.hasLength(text, message);
        } catch (final RuntimeException e) {
            throw new FatalAssertionException(message);
        }
    }

    /**
     * A null array fails just like an empty one.
     */
    public static void notEmpty(Object[] array, String message) {
        try {
            org.springframework.util.Assert.notEmpty(array, message);
        } catch (final RuntimeException e) {
            throw new FatalAssertionException(message);
        }
    }

    public static <T> void notEmpty(Collection<T> collection, String message) {
        try {
            org.springframework.util.Assert.notEmpty(collection, message);
        } catch (final RuntimeException e) {
            throw new FatalAssertionException(message);
        }
    }

    public static <K, V> void notEmpty(Map<K, V> map, String message) {
        try {
            org.springframework.util.Assert.notEmpty(map, message);
        } catch (final RuntimeException e) {
            throw new FatalAssertionException(message);
        }
    }

    /**
     * A null obj is never an instance, so it fails and is reported as "[null]".
     */
    public static <T> void isInstanceOf(Class<T> desiredType, Object obj, String message) {
        try {
            org.springframework.util.Assert.isInstanceOf(desiredType, obj, message);
        } catch (final RuntimeException e) {
            // The text is appended to message without a separator, giving for example "bad: Object
            // of class [java.lang.Integer] must be an instance of class java.lang.String".
            throw new FatalAssertionException(message + "Object of class [" + (obj != null ? obj.getClass().getName() : "null")
                + "] must be an instance of " + desiredType);
        }
    }

    public static <T, U> void isAssignable(Class<T> candidateSupertype, Class<U> candidateSubtype, String message) {
        try {
            org.springframework.util.Assert.isAssignable(candidateSupertype, candidateSubtype, message);
        } catch (final RuntimeException e) {
            // Class.toString adds the "class " prefix, for example "class A is not assignable to
            // class B".
            throw new FatalAssertionException(message + candidateSubtype + " is not assignable to " + candidateSupertype);
        }
    }

    /**
     * Make this class non-instantiable
     */
    private Assert() {
    }

}
