/*
 * Failure that wraps a LivenessResult for delivery to the listener.
 */
package liveness;

public class ResultFailure extends Failure {
    public LivenessResult result;

    public ResultFailure(LivenessResult result) {
        this.result = result;
    }
}
