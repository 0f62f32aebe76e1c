/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package localinput;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class LocalImage {
    private final Bitmap bitmap;

    private LocalImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The picture turned upright by the given rotation in degrees. */
    public static LocalImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees == 0) return new LocalImage(bitmap);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        return new LocalImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
