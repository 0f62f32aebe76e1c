/*
 * The parent fragment of ErrorDialogFragment implements these callbacks to learn whether the user
 * cancelled or chose retry.
 */
package app.scan;

public interface DialogActionListener {
    void onCancel();

    void onRetry(String message, int requestCode);
}
