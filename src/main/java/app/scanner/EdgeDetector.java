package app.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.List;

import jc.e_2;

import ue.f_2;

public class EdgeDetector {

    private boolean playServicesAvailable = false;

    private ze.b_2 mlDetector;

    private jc.d_2 opencvDetector;

    public EdgeDetector(Context context) {
        if (isPlayServicesAvailable(context)) {
            playServicesAvailable = true;
            ze.c_2 options = new ze.c_2.a_2()
                    .g(true, 1).d(2).a();
            mlDetector = se.a_2.b().a(options);
        } else {
            e_2 cvOptions = new e_2.a_2().a();
            opencvDetector = jc.c_2.a(cvOptions);
        }
    }

    private boolean isPlayServicesAvailable(Context context) {
        boolean available = context != null &&
                zd.e_2.c().g(context) == 0;
        Log.i(text.StringDecoder.decode(""), text.StringDecoder.decode("") + available);
        return available;
    }

    // Reports whether exactly expectedCount results were found
    public void detect(Bitmap image, int expectedCount, ResultCallback callback) {
        if (playServicesAvailable) {
            mlDetector.d(f_2.e(image))
                    .c(faces -> onDetectionSuccess(callback, expectedCount, faces))
                    .b(error -> onDetectionFailure(callback, error));
        } else {
            opencvDetector.z0(hc.a_2.a(image, 0))
                    .i(faces -> onDetectionSuccessFallback(callback, expectedCount, faces))
                    .f(error -> onDetectionFailureFallback(callback, error));
        }
    }

    private static void onDetectionSuccess(ResultCallback callback, int expectedCount, List faces) {
        callback.onResult(faces.size() == expectedCount);
    }

    private static void onDetectionFailure(ResultCallback callback, Exception error) {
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
