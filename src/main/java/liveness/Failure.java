package liveness;

import java.io.Serializable;

/**
 * What a liveness run reports to its LivenessListener: a validation error, an outcome, or the
 * result of the run.
 */
public abstract class Failure implements Serializable {
}
