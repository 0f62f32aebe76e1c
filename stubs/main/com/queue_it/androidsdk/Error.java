/*
 * Stand-in for the Queue-it Android SDK (com.queue_it.androidsdk), which no registry here serves.
 * It plays the waiting-room server plainly: the outcome of run() is set for the run by the system
 * property queueit.outcome (passed, waiting, disabled, unavailable, error, exception, exited),
 * passed when unset.
 */
package com.queue_it.androidsdk;

public enum Error {
    NO_CONNECTION,
    INVALID_RESPONSE,
    SSL_ERROR
}
