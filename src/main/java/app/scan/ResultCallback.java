/*
 * Receives the wrapped detections produced by one recognize call.
 */
package app.scan;

import java.util.List;

interface ResultCallback {
    void onResults(List<ResultWrapper> list);
}
