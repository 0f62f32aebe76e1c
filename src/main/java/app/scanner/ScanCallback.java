/*
 * Listener for scan events: reset, both crops, a preview frame, zoom changes, capture and status
 * updates.
 */
package app.scanner;

import android.graphics.Bitmap;

public interface ScanCallback {

    void onReset();

    void onBitmapsReady(Bitmap detectedBitmap, Bitmap croppedBitmap);

    void onBitmapReady(Bitmap bitmap);

    void onZoomChanged(double zoomLevel);

    void onCapture();

    void onStatus(ScanStatus status);
}
