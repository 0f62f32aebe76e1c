/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package serviceinput;

import android.graphics.Bitmap;

public final class ServiceImage {
    private final Bitmap bitmap;

    private ServiceImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static ServiceImage fromBitmap(Bitmap bitmap) {
        return new ServiceImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
