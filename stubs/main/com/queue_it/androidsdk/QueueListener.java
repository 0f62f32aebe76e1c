/*
 * Stand-in for the Queue-it Android SDK (com.queue_it.androidsdk), which no registry here serves.
 * It plays the waiting-room server plainly: the outcome of run() is set for the run by the system
 * property queueit.outcome (passed, waiting, disabled, unavailable, error, exception, exited),
 * passed when unset.
 */
package com.queue_it.androidsdk;

public abstract class QueueListener {
    protected abstract void onQueuePassed(QueuePassedInfo queuePassedInfo);

    protected abstract void onQueueViewWillOpen();

    protected abstract void onQueueDisabled();

    protected abstract void onQueueItUnavailable();

    protected abstract void onError(Error error, String errorMessage);

    protected void onUserExited() {
    }
}
