/*
 * Stand-in for the Queue-it Android SDK (com.queue_it.androidsdk), which no registry here serves.
 * It plays the waiting-room server plainly: the outcome of run() is set for the run by the system
 * property queueit.outcome (passed, waiting, disabled, unavailable, error, exception, exited),
 * passed when unset.
 */
package com.queue_it.androidsdk;

import android.app.Activity;
import java.util.UUID;

public class QueueITEngine {
    private final String customerId;
    private final String eventOrAliasId;
    private final QueueListener queueListener;

    public QueueITEngine(Activity activityContext, String customerId, String eventOrAliasId, String layoutName,
                         String language, QueueListener queueListener) {
        if (customerId == null || customerId.isEmpty()) {
            throw new IllegalArgumentException("customerId must have a value");
        }
        if (eventOrAliasId == null || eventOrAliasId.isEmpty()) {
            throw new IllegalArgumentException("eventOrAliasId must have a value");
        }
        this.customerId = customerId;
        this.eventOrAliasId = eventOrAliasId;
        this.queueListener = queueListener;
    }

    /** Asks the waiting room about the event and tells the listener what it answers. */
    public void run(Activity activityContext) throws QueueITException {
        String outcome = System.getProperty("queueit.outcome", "passed");
        switch (outcome) {
            case "passed":
                queueListener.onQueuePassed(new QueuePassedInfo(customerId + "-" + eventOrAliasId + "-" + UUID.randomUUID()));
                break;
            case "waiting":
                queueListener.onQueueViewWillOpen();
                break;
            case "disabled":
                queueListener.onQueueDisabled();
                break;
            case "unavailable":
                queueListener.onQueueItUnavailable();
                break;
            case "error":
                queueListener.onError(Error.NO_CONNECTION, "The waiting room could not be reached");
                break;
            case "exited":
                queueListener.onUserExited();
                break;
            case "exception":
                throw new QueueITException("The waiting room is already running");
            default:
                throw new IllegalStateException("Unknown queueit.outcome " + outcome);
        }
    }
}
