/*
 * Counts detection results in a bitmap and reports through ResultCallback whether the count equals
 * the expected number. The constructor checks service availability once and builds either a
 * services-backed detector or a local one. detect then picks the same branch by the stored flag;
 * both branches answer asynchronously and report false on failure. decodeLiteral is a static
 * helper that turns the encoded string literals used for log tags and messages back into text.
 */
package app.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.List;

import localdetection.LocalDetector;
import localdetection.LocalDetectorOptions;
import localdetection.LocalDetectors;
import localinput.LocalImage;
import serviceclient.DetectorClients;
import servicedetection.ServiceDetector;
import servicedetection.ServiceDetectorOptions;
import serviceinput.ServiceImage;

public class EdgeDetector {

    /**
     * Selects which detector detect uses; only that one is built.
     */
    private boolean playServicesAvailable = false;

    private ServiceDetector serviceDetector;

    private LocalDetector localDetector;

    public EdgeDetector(Context context) {
        if (isPlayServicesAvailable(context)) {
            playServicesAvailable = true;
            ServiceDetectorOptions options = new ServiceDetectorOptions.Builder()
                    .setOption(true, 1).setMode(2).build();
            serviceDetector = DetectorClients.getInstance().newDetector(options);
        } else {
            LocalDetectorOptions localOptions = new LocalDetectorOptions.Builder().build();
            localDetector = LocalDetectors.create(localOptions);
        }
    }

    private boolean isPlayServicesAvailable(Context context) {
        // A null context counts as unavailable, and only a check result of 0 counts as available.
        boolean available = context != null &&
                availability.ServiceAvailability.getInstance().checkAvailability(context) == 0;
        Log.i(text.StringDecoder.decode(""), text.StringDecoder.decode("") + available);
        return available;
    }

    // Reports whether exactly expectedCount results were found
    public void detect(Bitmap image, int expectedCount, ResultCallback callback) {
        if (playServicesAvailable) {
            serviceDetector.process(ServiceImage.fromBitmap(image))
                    .addSuccessListener(faces -> onDetectionSuccess(callback, expectedCount, faces))
                    .addFailureListener(error -> onDetectionFailure(callback, error));
        } else {
            localDetector.detect(LocalImage.fromBitmap(image, 0))
                    .addSuccessCallback(faces -> onDetectionSuccessFallback(callback, expectedCount, faces))
                    .addFailureCallback(error -> onDetectionFailureFallback(callback, error));
        }
    }

    private static void onDetectionSuccess(ResultCallback callback, int expectedCount, List faces) {
        // Exact match: with expectedCount 1, zero or two results both report false.
        callback.onResult(faces.size() == expectedCount);
    }

    private static void onDetectionFailure(ResultCallback callback, Exception error) {
        // A failure still calls back with false, so the caller is answered either way.
        error.printStackTrace();
        callback.onResult(false);
    }

    private static void onDetectionSuccessFallback(ResultCallback callback, int expectedCount, List faces) {
        callback.onResult(faces.size() == expectedCount);
    }

    private static void onDetectionFailureFallback(ResultCallback callback, Exception error) {
        error.printStackTrace();
        callback.onResult(false);
    }

    // Walks the string backwards, alternating the XOR key between 0x69 and 9
    public static String decodeLiteral(Object encoded) {
        // The cast throws for non-String input. Counting from the end, positions 1, 3, 5 use key
        // 0x69 and positions 2, 4, 6 use key 9. Each character stays in place, so the output has
        // the same length as the input.
        String text = (String) encoded;
        int length = text.length();
        char[] chars = new char[length];
        int index = length - 1;
        while (index >= 0) {
            char current = text.charAt(index);
            int next = index - 1;
            chars[index] = (char) (current ^ 0x69);
            if (next < 0) {
                break;
            }
            index = next - 1;
            chars[next] = (char) (text.charAt(next) ^ 9);
        }
        return new String(chars);
    }
}
