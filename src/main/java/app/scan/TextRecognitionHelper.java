/*
 * Runs text detection on a Bitmap using one of two backends. The constructor chooses the backend
 * once, based on a service-availability check. recognize waits on the chosen detector's task and
 * converts its raw results into ResultWrapper objects for the callback. When waiting throws, the
 * callback gets an empty list instead. After a success, delivery happens only through the success
 * listener.
 */
package app.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import serviceclient.DetectorClients;

public class TextRecognitionHelper {
    /**
     * Fixed in the constructor. Only the matching detector field is assigned, so recognize uses
     * this flag to pick the one that is not null.
     */
    private boolean playServicesAvailable = false;
    private servicedetection.ServiceDetector serviceDetector;
    private localdetection.LocalDetector localDetector;

    public TextRecognitionHelper(Context context) {
        if (isPlayServicesAvailable(context)) {
            playServicesAvailable = true;
            servicedetection.ServiceDetectorOptions options = new servicedetection.ServiceDetectorOptions.Builder()
                    .setMode(2)
                    .setOption(true, 1)
                    .setLevel(2)
                    .setType(1)
                    .setMode(2)
                    .setCount(1)
                    .setEnabled(false).build();
            // Built with the options above; the local branch below leaves this field null.
            serviceDetector = DetectorClients.getInstance().newDetector(options);
        } else {
            this.localDetector = localdetection.LocalDetectors.create(new localdetection.LocalDetectorOptions.Builder().setMode(1).setLevel(2).setType(2).setCount(2).enable().build());
        }
    }

    /**
     * The raw list is cast element by element. Any item that is not a ServiceDetection throws
     * ClassCastException inside the success listener.
     */
    private static void deliverServiceDetections(ResultCallback resultCallback, List list) {
        List<ResultWrapper> wrapped = new ArrayList<>();
        for (Object item : list) {
            wrapped.add(new ResultWrapper((servicedetection.ServiceDetection) item));
        }
        resultCallback.onResults(wrapped);
    }

    private static void deliverLocalDetections(ResultCallback resultCallback, List list) {
        List<ResultWrapper> wrapped = new ArrayList<>();
        for (Object item : list) {
            wrapped.add(new ResultWrapper((localdetection.LocalDetection) item));
        }
        resultCallback.onResults(wrapped);
    }

    private boolean isPlayServicesAvailable(Context context) {
        // Counts as available only when the context is non-null and the availability check returns
        // exactly 0. Any other code falls back to local detection.
        if (context == null || availability.ServiceAvailability.getInstance().checkAvailability(context) != 0) {
            Log.i(ResultWrapper.decodeString(""), new StringBuilder().insert(0, decoding.StringDecoder.decode("")).append(false).toString());
            return false;
        }
        Log.i(ResultWrapper.decodeString(""), new StringBuilder().insert(0, decoding.StringDecoder.decode("")).append(true).toString());
        return true;
    }

    /**
     * Both branches wait through await and catch ExecutionException and InterruptedException.
     */
    public void recognize(Bitmap bitmap, ResultCallback resultCallback) {
        if (playServicesAvailable) {
            try {
                // The return stops the local branch from running after the service path has
                // handled this bitmap.
                servicetasks.ServiceTasks.await(serviceDetector.process(serviceinput.ServiceImage.fromBitmap(bitmap)).addSuccessListener(list -> deliverServiceDetections(resultCallback, list)));
                return;
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                // Re-sets the thread's interrupt flag that was cleared when InterruptedException
                // was thrown, so callers further up can still see the interrupt.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                // On a failure, the callback still runs once, with an empty list, so the caller is
                // never left waiting for results.
                resultCallback.onResults(new ArrayList<>());
                return;
            }
        }
        try {
            // The bitmap goes to LocalImage.fromBitmap with a second argument of 0.
            localtasks.LocalTasks.await(localDetector.detect(localinput.LocalImage.fromBitmap(bitmap, 0)).addSuccessCallback(list -> deliverLocalDetections(resultCallback, list)));
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            resultCallback.onResults(new ArrayList<>());
        }
    }
}
