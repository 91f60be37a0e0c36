/*
 * Time intervals from NEVER, then SECONDS through MONTHS, in increasing length.
 */
package com.velrerix.server.serviceability.output.internal;

enum RolloverTimeInterval {
    NEVER, SECONDS, MINUTES, HOURS, DAYS, WEEKS, MONTHS
}
