/*
 * Failure carrying an Outcome plus a numeric code and a message.
 */
package liveness;

public class OutcomeFailure extends Failure {
    public Outcome outcome;
    public String message;
    public int code;
    public OutcomeFailure(Outcome outcome, int code, String message) {
        this.outcome = outcome;
        this.message = message;
        this.code = code;
    }
}
