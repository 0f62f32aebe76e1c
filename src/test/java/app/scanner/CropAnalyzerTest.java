/*
 * Robolectric tests for the camera crop analyzer. Each test feeds hand-built YUV frames of a light
 * card on a grey scene and reads back the last status, bitmap or retry event the analyzer reports.
 * The tests cover the paused sequence that ends in a capture and the statuses for a missing, small
 * or misplaced card. They also check the analyzer with no reference set, and that every frame is
 * closed whatever the analyzer does with it.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropAnalyzerTest {
    private static final int W = 320;
    private static final int H = 240;

    /** Records what the analyzer reports. */
    static class Recorder implements CropCallback {
        /**
         * Events in arrival order: ScanStatus values, the strings "bitmaps" and "retry", and a
         * null when a null status is reported.
         */
        final List<Object> events = new ArrayList<>();
        Bitmap tight;

        /**
         * Keeps only the second bitmap, which the capture test checks against the card size.
         */
        @Override public void onBitmapsReady(Bitmap expanded, Bitmap bitmap) { tight = bitmap; events.add("bitmaps"); }
        @Override public void onDetectingChanged(boolean detecting) { }
        @Override public void onZoomChanged(double newLevel) { }
        @Override public void onRetry() { events.add("retry"); }
        @Override public void onStatus(ScanStatus status) { events.add(status); }
        @Override public void onPointsChanged(Point[] points) { }
        @Override public void onBitmapReady(Bitmap bitmap) { }
    }

    /** A camera frame (YUV_420_888, unrotated) of a grey scene with a light card at the given box, or none. */
    static class Frame implements ImageProxy {
        boolean closed;
        private final Image image;

        Frame(Rect card, boolean withImage) {
            // Grey 40 becomes Y 40, since the three weights sum to 1. The card colour 230, 230,
            // 220 becomes Y ≈ 229, so the card stands out clearly in the luma plane.
            Bitmap scene = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            scene.eraseColor(Color.rgb(40, 40, 40));
            if (card != null) {
                Paint paint = new Paint();
                paint.setColor(Color.rgb(230, 230, 220));
                new Canvas(scene).drawRect(card, paint);
            }
            int[] argb = new int[W * H];
            scene.getPixels(argb, 0, W, 0, 0, W, H);
            ByteBuffer y = ByteBuffer.allocate(W * H);
            ByteBuffer u = ByteBuffer.allocate(W * H / 4);
            ByteBuffer v = ByteBuffer.allocate(W * H / 4);
            // The loop converts to planar 4:2:0 with full-range weights. Y is kept for every
            // pixel; U and V only for pixels on even rows and even columns. For example, the pixel
            // at x=2, y=2 has i = 642 and stores its chroma at k = 1·160 + 1 = 161.
            for (int i = 0; i < W * H; i++) {
                int c = argb[i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // The byte cast keeps the low 8 bits, so values above 127 are stored as negative
                // bytes with the right unsigned bits.
                y.put(i, (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b));
                if ((i / W) % 2 == 0 && (i % W) % 2 == 0) {
                    int k = (i / W / 2) * (W / 2) + (i % W) / 2;
                    u.put(k, (byte) Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b));
                    v.put(k, (byte) Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b));
                }
            }
            // A frame built with false returns null from getImage, which lets a test check that
            // the analyzer still closes it.
            image = !withImage ? null : new Image() {
                @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
                @Override public int getWidth() { return W; }
                @Override public int getHeight() { return H; }
                @Override public long getTimestamp() { return 0; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                // Row strides match the plane widths and the pixel stride is 1, so the planes are
                // packed with no padding.
                @Override public Plane[] getPlanes() { return new Plane[] {plane(y, W), plane(u, W / 2), plane(v, W / 2)}; }
                @Override public void close() { }
            };
        }

        private static Image.Plane plane(ByteBuffer buffer, int rowStride) {
            return new Image.Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        /**
         * Only the proxy's close is recorded; feed asserts it after every analyze call.
         */
        @Override public void close() { closed = true; }
        @Override public Rect getCropRect() { return new Rect(0, 0, W, H); }
        @Override public void setCropRect(Rect rect) { }
        @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
        @Override public int getHeight() { return H; }
        @Override public int getWidth() { return W; }
        /**
         * The proxy exposes no planes of its own, so the pixels can only be reached through
         * getImage.
         */
        @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[0]; }
        @Override public Image getImage() { return image; }
        @Override public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
                @Override public long getTimestamp() { return 0; }
                // Rotation is 0, matching the unrotated buffer, so the card's box in the frame is
                // its box in the scene.
                @Override public int getRotationDegrees() { return 0; }
                @Override public void populateExifData(ExifData.Builder builder) { }
            };
        }
    }

    /**
     * A card of 240×160 inside the 320×240 frame.
     */
    private static final Rect CARD = new Rect(40, 40, 280, 200);

    private static Point[] reference(int l, int t, int r, int b) {
        // Corners in clockwise order starting at the top left. (30, 30, 290, 210) encloses CARD
        // with a 10 px margin on each side.
        return new Point[] {new Point(l, t), new Point(r, t), new Point(r, b), new Point(l, b)};
    }

    private final Recorder recorder = new Recorder();

    private CropAnalyzer analyzer(Point[] reference, boolean paused) {
        CropAnalyzer analyzer = new CropAnalyzer(RuntimeEnvironment.getApplication(), -1, W, H, false, true, recorder);
        // The flag says whether the analyzer pauses. The two numbers are passed on as they are.
        analyzer.setReference(reference, paused, 87, 93);
        return analyzer;
    }

    private Object feed(CropAnalyzer analyzer, Rect card) {
        Frame frame = new Frame(card, true);
        analyzer.analyze(frame);
        assertTrue(frame.closed);
        // Returns the newest event only; the call fails if the analyzer has reported nothing yet.
        return recorder.events.get(recorder.events.size() - 1);
    }

    @Test
    public void aCardHeldInTheFrameIsVerifiedSteadiedAndCaptured() {
        CropAnalyzer analyzer = analyzer(reference(30, 30, 290, 210), true);
        // With pausing on, a held card goes from verified to hold steady to captured, and stays
        // captured on later frames.
        assertEquals(ScanStatus.VERIFIED, feed(analyzer, CARD));
        assertEquals(ScanStatus.HOLD_STEADY, feed(analyzer, CARD));
        assertEquals(ScanStatus.CAPTURED, feed(analyzer, CARD));
        assertEquals(ScanStatus.CAPTURED, feed(analyzer, CARD));
        assertTrue(recorder.events.contains("bitmaps"));
        assertNotNull(recorder.tight);
        // The bitmap must match CARD to within 3 px in each dimension, that is 240×160 ± 3.
        assertTrue(Math.abs(recorder.tight.getWidth() - CARD.width()) <= 3);
        assertTrue(Math.abs(recorder.tight.getHeight() - CARD.height()) <= 3);
        // The retry is posted to the main looper, so it only shows up after the looper is run.
        ShadowLooper.idleMainLooper();
        assertEquals("retry", recorder.events.get(recorder.events.size() - 1));
    }

    @Test
    public void framesThatAreNoCardOrSitWrongAreReportedSo() {
        CropAnalyzer analyzer = analyzer(reference(30, 30, 290, 210), false);
        assertEquals(ScanStatus.NO_DOCUMENT, feed(analyzer, null));
        assertEquals(ScanStatus.VERIFIED, feed(analyzer, CARD));
        // A 120×80 card, half the width of CARD and well inside the reference, gives TOO_FAR.
        assertEquals(ScanStatus.TOO_FAR, feed(analyzer, new Rect(100, 80, 220, 160)));
        // A card starting at the frame's corner crosses the reference's left and top edges at 30,
        // which gives OUT_OF_BOUNDS.
        assertEquals(ScanStatus.OUT_OF_BOUNDS, feed(analyzer, new Rect(0, 0, 150, 100)));
        assertEquals(ScanStatus.NO_DOCUMENT, feed(analyzer, null));
    }

    @Test
    public void withoutAReferenceNothingIsCheckedAndFramesWithoutImageOrInPreviewAreReleased() {
        CropAnalyzer analyzer = new CropAnalyzer(RuntimeEnvironment.getApplication(), -1, W, H, false, true, recorder);
        feed(analyzer, CARD);
        // Without setReference, a frame with a card gives exactly one event, a null status, and no
        // capture.
        assertEquals(1, recorder.events.size());
        assertEquals(null, recorder.events.get(0));
        Frame empty = new Frame(null, false);
        analyzer.analyze(empty);
        assertTrue(empty.closed);
        Frame previewed = new Frame(CARD, true);
        // setReference with a null reference and pausing off must still close the frame it is
        // given.
        analyzer(null, false).analyze(previewed);
        assertTrue(previewed.closed);
    }
}
