/*
 * Failure that carries only an Outcome, with no code or message.
 */
package liveness;

public class StateFailure extends Failure {
    public Outcome outcome;

    public StateFailure(Outcome outcome) {
        this.outcome = outcome;
    }
}
