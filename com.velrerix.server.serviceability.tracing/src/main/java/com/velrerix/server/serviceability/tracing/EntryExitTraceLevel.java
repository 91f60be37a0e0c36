/*
 * Declares a method annotation, kept at run time so reflection can read it, that carries a single
 * trace Level.
 */
package com.velrerix.server.serviceability.tracing;

import com.velrerix.server.serviceability.output.Level;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface EntryExitTraceLevel {
    Level value();
}
