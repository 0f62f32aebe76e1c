/*
 * Converts one camera frame into ARGB pixels inside a bitmap the caller supplies. Luma is sampled
 * once per pixel and chroma once per 2×2 block, and each plane is read through its own row and
 * pixel strides.
 */
package app.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Turns a camera frame in YUV_420_888 into ARGB pixels (BT.601, full range).
 */
public class ImageConverter {

    public ImageConverter(Context context) {
    }

    /**
     * Fills the given bitmap, of the frame's unrotated size, with the frame and returns it.
     */
    public Bitmap toBitmap(Image image, Bitmap bitmap) {
        // The bitmap's size, not the image's, decides how many pixels are read. A bitmap larger
        // than the frame makes the buffer reads run past the planes and throw
        // IndexOutOfBoundsException.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int yRow = planes[0].getRowStride();
        int yPixel = planes[0].getPixelStride();
        // The U plane's strides index both chroma buffers, so U and V must share one layout.
        int uvRow = planes[1].getRowStride();
        int uvPixel = planes[1].getPixelStride();
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int luma = y.get(row * yRow + col * yPixel) & 0xff;
                // Chroma is subsampled 2×2. For example, row 5, col 3 with uvRow 320 and uvPixel 2
                // gives uvIndex = 2*320 + 1*2 = 642.
                int uvIndex = (row / 2) * uvRow + (col / 2) * uvPixel;
                // The mask turns the signed byte into 0..255, and subtracting 128 centres Cb and
                // Cr on zero.
                int cb = (u.get(uvIndex) & 0xff) - 128;
                int cr = (v.get(uvIndex) & 0xff) - 128;
                int r = clamp(luma + 1.402 * cr);
                int g = clamp(luma - 0.344136 * cb - 0.714136 * cr);
                int b = clamp(luma + 1.772 * cb);
                // r, g and b are already clamped to 0..255, so their shifted bytes cannot overlap,
                // and alpha is fixed opaque.
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Rounds to the nearest integer and then pins the result to 0..255. For example, 300.4 gives
     * 255 and -12.6 gives 0.
     */
    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
