/*
 * Failure that carries a numeric ErrorCode value and a readable message to a LivenessListener.
 */
package liveness;

public class ErrorDetail extends Failure {
    public String message;
    public int code;

    public ErrorDetail(int code, String message) {
        this.message = message;
        this.code = code;
    }
}
