/*
 * Failure pairing an Outcome with a message, like OutcomeFailure but without a numeric code.
 */
package liveness;

public class MessagedOutcomeFailure extends Failure {
    public Outcome outcome;
    public String message;
    public MessagedOutcomeFailure(Outcome outcome, String message) {
        this.outcome = outcome;
        this.message = message;
    }
}
