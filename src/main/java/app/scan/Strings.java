/*
 * Groups the Android string resource ids that the scan error dialog uses. The private constructor
 * keeps the holder from being instantiated.
 */
package app.scan;

import com.example.flutterapp.R;

/**
 * Texts of the scan error dialog.
 */
final class Strings {
    private Strings() {
    }

    static final int dialogTitle = R.string.scan_error_title;
    static final int defaultMessage = R.string.scan_error_message;
    static final int retryLabel = R.string.scan_error_retry;
    static final int cancelLabel = R.string.scan_error_cancel;
}
