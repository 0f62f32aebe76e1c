/*
 * Receives the analyzer's outputs: both crops, the detecting flag, level as zoom, retry after
 * capture, status, guide points and preview frames.
 */
package app.scanner;

import android.graphics.Bitmap;
import android.graphics.Point;

public interface CropCallback {

    void onBitmapsReady(Bitmap detectedBitmap, Bitmap bitmap);

    void onDetectingChanged(boolean detecting);

    void onZoomChanged(double newLevel);

    void onRetry();

    void onStatus(ScanStatus status);

    void onPointsChanged(Point[] points);

    void onBitmapReady(Bitmap bitmap);
}
