/*
 * Carries one yes/no answer from an asynchronous check back to its caller.
 */
package app.scanner;

public interface ResultCallback {
    void onResult(Boolean success);
}
