/*
 * Runs each camera frame through a scan state machine keyed on a double level, currentState, which
 * is compared with ScanLevel values and sent to the callback as zoom. A preview level only emits
 * rotated bitmaps. A verifying level finds a document quad, checks its aspect ratio and runs a
 * result-count check. Detecting levels also test the quad against guide corners from setReference,
 * and climb by stepSize per steady frame until a capturing level crops the document.
 * isDocumentFrame stores frameBitmap and detectedPoints for later steps, and frames are closed
 * once a level is chosen, inside the detector's callback when one runs.
 */
package app.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import java.util.Arrays;

import me.pqpo.smartcropperlib.SmartCropper;

/**
 * CameraX hands every frame to analyze, which must close the ImageProxy on every branch before
 * further frames are delivered.
 */
public class CropAnalyzer implements ImageAnalysis.Analyzer {

    private final String TAG = CropAnalyzer.class.getSimpleName();

    private final double offsetLimit = 0.1;
    /**
     * Fraction of the reference quad's average width and height used as the inner margin in
     * isWithinReference; a 1000-pixel-wide reference gives a 50-pixel margin.
     */
    private final double minOffsetRatio = 0.05;
    /**
     * Fraction of the detected quad's size by which its corners may overshoot the reference
     * rectangle in isInsideBounds.
     */
    private final double edgeRatio = 0.05;

    /**
     * Number of detector results a cropped frame must yield; -1 makes detect report success at
     * once without running the detector.
     */
    private final int expectedCount;
    private final int width;
    private final int height;
    /**
     * Set after a crop and cleared by resetCapture; while the level is CAPTURED and this is false,
     * frames drop the level to IDLE.
     */
    boolean captureDone;
    /**
     * analyze branches on exact matches and ranges of ScanLevel values, and setTargetLevel
     * forwards this as zoom.
     */
    double currentState;
    /**
     * Per-frame climb in onCropResult and the step back in the capturing branch; 0.3 above API 23,
     * otherwise 0.4.
     */
    double stepSize;
    /**
     * How far below min(DETECTING, current) a no-document frame drops the level when fallback is
     * on.
     */
    double threshold;
    /**
     * When false, a frame without a document resets the level to DETECTING instead of lowering it
     * by threshold.
     */
    private boolean fallback;
    /**
     * When false, isSkewed reports false for every quad, so the angle check is off.
     */
    private boolean enabled;
    private final Context context;
    private EdgeDetector detector;
    private Handler scheduler;
    /**
     * Set by the first unpaused capturing-level frame; in mode 0 the next such frame clears it and
     * steps the level back.
     */
    private boolean pending;
    /**
     * Accepted corner angle range in degrees for isSkewed; 87 and 93 by default, replaced by
     * setReference.
     */
    int minAngle;
    int maxAngle;
    /**
     * setReference sets this to 1; it is unboxed in comparisons, so it must be non-null before an
     * unpaused frame at or above CAPTURING is handled.
     */
    private Integer detectMode;
    /**
     * While true, a capturing-level frame crops at once and setTargetLevel reports the level
     * without the stepSize shift.
     */
    private boolean paused;
    boolean locked;
    private final CropCallback callback;

    /**
     * Corners from the latest SmartCropper.scan; expandPoints moves them in place during a
     * capture.
     */
    private Point[] detectedPoints;
    /**
     * Rotated bitmap of the latest scanned frame; the crops in the verification, detection and
     * capture paths read it.
     */
    private Bitmap frameBitmap;
    /**
     * Whether referencePoints have been mapped to frame coordinates; setReference clears it so the
     * next valid frame rescales once.
     */
    private Boolean rotated;
    /**
     * Set when the capturing branch steps back; the next capturing-level frame then crops, and a
     * DETECTING frame turns detecting back on.
     */
    private boolean retrying;
    /**
     * True after non-null points are published; blocks further onPointsChanged calls until a
     * DETECTING-level report, a null setPoints or setWaiting clears it.
     */
    private boolean waiting;
    /**
     * The checks read index 0 as top-left, 1 top-right, 2 bottom-right and 3 bottom-left. The
     * array given to setReference is kept, and rescalePoints replaces its elements.
     */
    private Point[] referencePoints;
    /**
     * Re-armed by setPoints and consumed by the next DETECTING-level report.
     */
    private boolean firstFrame;
    private String lastMessage;

    public CropAnalyzer(Context context, int expectedCount, int width, int height, boolean fallback, boolean enabled, CropCallback callback) {

        this.captureDone = false;
        this.currentState = ScanLevel.INITIAL.value;
        this.stepSize = Build.VERSION.SDK_INT > 23 ? 0.3 : 0.4;
        this.threshold = Build.VERSION.SDK_INT > 23 ? 0.1 : 0.3;
        this.minAngle = 87;
        this.maxAngle = 93;
        this.locked = false;
        this.rotated = false;
        this.retrying = false;
        this.waiting = false;
        this.firstFrame = true;
        this.lastMessage = "";
        this.context = context;
        this.expectedCount = expectedCount;
        this.width = width;
        this.height = height;
        this.fallback = fallback;
        this.enabled = enabled;
        this.callback = callback;
        // The EdgeDetector is built here, so its availability check runs once per analyzer.
        this.createDetector(context);
        this.initScheduler();
    }

    /**
     * Gets the angle at each corner from its two adjacent sides and the opposite diagonal, e.g. a1
     * at corner 0 from sides 0-1 and 0-3 and diagonal 1-3. A rectangle gives four 90-degree angles
     * and is not skewed; a 95-degree corner is skewed against the default 87–93. A zero-length
     * side yields NaN, which fails every comparison and so counts as not skewed.
     */
    private boolean isSkewed(Point[] corners) {
        if (!this.enabled) {
            return false;
        }
        double top = this.distance(corners[0], corners[1]);
        double right = this.distance(corners[2], corners[3]);
        double bottom = this.distance(corners[0], corners[3]);
        double left = this.distance(corners[2], corners[1]);
        double diag1 = this.distance(corners[1], corners[3]);
        double diag2 = this.distance(corners[0], corners[2]);
        double a1 = this.angleOf(top, bottom, diag1);
        double a2 = this.angleOf(top, left, diag2);
        double a3 = this.angleOf(right, left, diag1);
        double a4 = this.angleOf(right, bottom, diag2);
        Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral("") + a1 + EdgeDetector.decodeLiteral("") + a2 + EdgeDetector.decodeLiteral("") + a3 + EdgeDetector.decodeLiteral("") + a4);
        return a1 < this.minAngle || a1 > this.maxAngle || a2 < this.minAngle || a2 > this.maxAngle || a3 < this.minAngle || a3 > this.maxAngle || a4 < this.minAngle || a4 > this.maxAngle;
    }

    /**
     * True only when all four detected corners lie strictly inside the reference rectangle by more
     * than the margin, meaning the document is too small in the guide. The margins come from the
     * referencePoints field, while the edges come from the reference argument. Example: reference
     * left edge 100 and width 1000 give a 50-pixel margin, so corner 0 needs x above 150.
     */
    private boolean isWithinReference(Point[] corners, Point[] reference) {
        Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral(""));
        int ratioWidth = this.scaledWidth(this.referencePoints, minOffsetRatio);
        int ratioHeight = this.scaledHeight(this.referencePoints, minOffsetRatio);
        int x1 = reference[0].x;
        int x2 = reference[1].x;
        int y1 = reference[0].y;
        int y2 = reference[2].y;
        return this.diff(corners[0].x, x1) > ratioWidth && this.diff(corners[0].y, y1) > ratioHeight && this.diff(x2, corners[1].x) > ratioWidth && this.diff(corners[1].y, y1) > ratioHeight && this.diff(x2, corners[2].x) > ratioWidth && this.diff(y2, corners[2].y) > ratioHeight && this.diff(corners[3].x, x1) > ratioWidth && this.diff(y2, corners[3].y) > ratioHeight;
    }

    /**
     * Widens the reference rectangle by w and h and checks only the outer sides of each corner,
     * e.g. corner 0 against left and top. Example: reference x 100 to 900 and a 600-pixel-wide
     * quad with edgeRatio 0.05 give w = 30, so x may range from 70 to 930.
     */
    private boolean isInsideBounds(Point[] corners, Point[] reference, int w, int h) {
        Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral(""));
        int minX = reference[0].x - w;
        int maxX = reference[1].x + w;
        int minY = reference[0].y - h;
        int maxY = reference[2].y + h;
        return corners[0].x >= minX && corners[0].y >= minY && corners[1].x <= maxX && corners[1].y >= minY && corners[2].x <= maxX && corners[2].y <= maxY && corners[3].x >= minX && corners[3].y <= maxY;
    }

    private int diff(int a, int b) {
        return a - b;
    }

    /**
     * Mutates the given array and returns that same array, so callers see the moved corners
     * afterwards.
     */
    private Point[] expandPoints(Point[] points, int wDelta, int hDelta) {
        points[0].x = points[0].x - wDelta;
        points[0].y = points[0].y - hDelta;
        points[1].x = points[1].x + wDelta;
        points[1].y = points[1].y - hDelta;
        points[2].x = points[2].x + wDelta;
        points[2].y = points[2].y + hDelta;
        points[3].x = points[3].x - wDelta;
        points[3].y = points[3].y + hDelta;
        return points;
    }

    // Law of cosines, result in degrees
    private double angleOf(double side1, double side2, double opposite) {
        // Sides 3 and 4 with opposite 5 give (9 + 16 - 25) / 24 = 0, so 90 degrees; a zero side
        // divides by zero and yields NaN.
        return Math.toDegrees(Math.acos((Math.pow(side1, 2.0) + Math.pow(side2, 2.0) - Math.pow(opposite, 2.0)) / (side1 * 2.0 * side2)));
    }

    private double distance(Point p1, Point p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2.0) + Math.pow(p1.y - p2.y, 2.0));
    }

    /**
     * Averages edges 0-1 and 3-2, scales by the multiplier and truncates; edges 400 and 410 with
     * 0.05 give 20.25, so 20.
     */
    private int scaledWidth(Point[] points, double multiplier) {
        return (int) ((distance(points[1], points[0]) + distance(points[2], points[3])) / 2.0 * multiplier);
    }

    private int scaledHeight(Point[] points, double multiplier) {
        return (int) ((distance(points[3], points[0]) + distance(points[2], points[1])) / 2.0 * multiplier);
    }

    /**
     * A 900 by 600 quad gives 1.5; zero heights give Infinity or NaN, which the 1.4–1.95 range in
     * isDocumentFrame rejects.
     */
    private double aspectRatio(Point[] points) {
        return (distance(points[0], points[1]) + distance(points[2], points[3])) / 2.0 / ((distance(points[0], points[3]) + distance(points[2], points[1])) / 2.0);
    }

    /**
     * Mode 1 lowers capturing-level zoom reports by stepSize; mode 0 lets the capturing branch
     * step back.
     */
    void setDetectMode(Integer detectMode) {
        Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral("") + detectMode);
        this.detectMode = detectMode;
    }

    /**
     * Clears published points first. With null corners it returns to PREVIEW with detecting off;
     * otherwise it stores the corners, forces a rescale, and moves IDLE to DETECTING or INITIAL to
     * VERIFYING, leaving other levels as they are.
     */
    protected void setReference(Point[] corners, boolean paused, int min, int max) {
        this.minAngle = min;
        this.maxAngle = max;
        this.setPoints(null);
        this.paused = paused;
        this.detectMode = 1;
        if (corners == null) {
            this.currentState = ScanLevel.PREVIEW.value;
            this.setDetecting(false);
            return;
        }
        this.setDetecting(true);
        this.referencePoints = corners;
        this.rotated = false;
        double state = this.currentState;
        if (state == ScanLevel.IDLE.value) {
            this.currentState = ScanLevel.DETECTING.value;
        } else if (state == ScanLevel.INITIAL.value) {
            this.currentState = ScanLevel.VERIFYING.value;
        }
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    private void setDetecting(boolean detecting) {
        this.callback.onDetectingChanged(detecting);
    }

    /**
     * A null sent while waiting is not published but still clears waiting; a non-null publish sets
     * waiting so repeats are suppressed.
     */
    private void setPoints(Point[] points) {
        Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral(""));
        this.firstFrame = true;
        if (!this.waiting) {
            this.callback.onPointsChanged(points);
        }
        this.waiting = points != null;
        Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral("") + EdgeDetector.decodeLiteral(points == null ? "" : ""));
    }

    /**
     * The stored level is unchanged, but at capturing levels with mode 1 and not paused, zoom is
     * sent one stepSize lower.
     */
    private void setTargetLevel(double level) {
        if (level >= ScanLevel.CAPTURING.value && !this.paused && this.detectMode == 1) {
            this.callback.onZoomChanged(level - this.stepSize);
        } else {
            this.callback.onZoomChanged(level);
        }
        this.currentState = level;
    }

    private void notifyState(ScanStatus state) {
        this.callback.onStatus(state);
    }

    private void createDetector(Context context) {
        this.detector = new EdgeDetector(context);
    }

    private void initScheduler() {
        this.scheduler = new Handler(Looper.getMainLooper());
    }

    /**
     * With expectedCount -1 the callback runs synchronously before detect returns; otherwise
     * EdgeDetector answers asynchronously.
     */
    private void detect(Bitmap bitmap, ResultCallback callback) {
        Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral(""));
        if (this.expectedCount == -1) {
            callback.onResult(true);
            return;
        }
        this.detector.detect(bitmap, this.expectedCount, callback);
    }

    /**
     * Equal view and frame sizes need no mapping; 90 and 270 swap the frame's width and height to
     * match the rotated bitmap. Example: view 1080 by 1920, frame 640 by 480 at 90 degrees, point
     * (540, 960) becomes (240, 320). Other rotation values leave the points as they are but still
     * mark them done.
     */
    private void scalePoints(ImageProxy image) {
        if (!this.rotated) {
            if (this.width == image.getWidth() && this.height == image.getHeight()) {
                this.rotated = true;
                return;
            }
            switch (image.getImageInfo().getRotationDegrees()) {
                case 270:
                    this.rescalePoints(this.referencePoints, this.width, this.height, image.getHeight(), image.getWidth());
                    break;
                case 180:
                    this.rescalePoints(this.referencePoints, this.width, this.height, image.getWidth(), image.getHeight());
                    break;
                case 90:
                    this.rescalePoints(this.referencePoints, this.width, this.height, image.getHeight(), image.getWidth());
                    break;
                case 0:
                    this.rescalePoints(this.referencePoints, this.width, this.height, image.getWidth(), image.getHeight());
                    break;
            }
            this.rotated = true;
        }
    }

    /**
     * Multiplies before dividing in integer arithmetic, so only the final value truncates; a zero
     * source size returns without changes.
     */
    private void rescalePoints(Point[] points, int srcWidth, int srcHeight, int destWidth, int destHeight) {
        Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral("") + Arrays.toString(points));
        if (srcWidth == 0 || srcHeight == 0) return;
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point(points[i].x * destWidth / srcWidth, points[i].y * destHeight / srcHeight);
        }
        this.rotated = true;
        Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral("") + Arrays.toString(points));
    }

    @Override
    public Size getDefaultTargetResolution() {
        return ImageAnalysis.Analyzer.super.getDefaultTargetResolution();
    }

    @Override
    public void analyze(ImageProxy image) {
        // getImage can return null; such frames are only closed and the level is untouched.
        Image mediaImage = image.getImage();
        if (mediaImage != null) {
            Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral(""));
            double currentLevel = this.currentState;
            // Preview frames skip detection: the bitmap is rotated by the frame's rotation degrees
            // and sent on, and the level stays PREVIEW.
            if (currentLevel == ScanLevel.PREVIEW.value) {
                Bitmap previewFrame = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                Bitmap decoded = new ImageConverter(this.context).toBitmap(mediaImage, previewFrame);
                Matrix matrix = new Matrix();
                matrix.postRotate(image.getImageInfo().getRotationDegrees());
                Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                image.close();
                this.callback.onBitmapReady(rotated);
                return;
            }
            // These levels re-report the same level without status; once resetCapture clears
            // captureDone, a CAPTURED level falls back to IDLE.
            if (currentLevel == ScanLevel.IDLE.value || currentLevel == ScanLevel.CAPTURED.value || currentLevel == ScanLevel.INITIAL.value) {
                if (currentLevel == ScanLevel.CAPTURED.value && !this.captureDone) {
                    this.reportState(image, ScanLevel.IDLE.value, null);
                    return;
                }
                this.reportState(image, currentLevel, null);
                return;
            }
            if (currentLevel == ScanLevel.VERIFYING.value) {
                this.processFrame(image, mediaImage);
                return;
            }
            // The first unpaused frame turns detecting off and sets pending; in mode 0 the next
            // steps back by stepSize and sets retrying. If the level is still at or above
            // CAPTURING, the frame after that crops.
            if (currentLevel >= ScanLevel.CAPTURING.value) {
                if (!this.paused && !this.retrying) {
                    Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral(""));
                    if (!this.pending) {
                        this.setDetecting(false);
                        this.pending = true;
                    } else if (this.detectMode == 0) {
                        this.pending = false;
                        this.retrying = true;
                        this.currentState -= this.stepSize;
                        Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral(""));
                    }
                    this.reportState(image, this.currentState, ScanStatus.HOLD_STEADY);
                    return;
                }
                Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral(""));
                this.retrying = false;
                // The zero expansion keeps the exact quad. Because expandPoints mutates
                // detectedPoints, the second call moves those same corners out by 10% of the
                // quad's average width and height.
                Bitmap warped = SmartCropper.crop(this.frameBitmap, this.expandPoints(this.detectedPoints, this.scaledWidth(this.detectedPoints, 0.0), this.scaledHeight(this.detectedPoints, 0.0)));
                Bitmap expandedWarped = SmartCropper.crop(this.frameBitmap, this.expandPoints(this.detectedPoints, this.scaledWidth(this.detectedPoints, 0.1), this.scaledHeight(this.detectedPoints, 0.1)));
                // The widened crop is passed first and the exact crop second.
                this.callback.onBitmapsReady(expandedWarped, warped);
                this.captureDone = true;
                this.reportState(image, ScanLevel.CAPTURED.value, ScanStatus.CAPTURED);
                // resetCapture runs later on the main thread, so captureDone stays true for frames
                // handled before then.
                new Handler(Looper.getMainLooper()).postDelayed(this::resetCapture, 0L);
                return;
            }
            // At or below MINIMUM no detection runs and the level is left unchanged.
            if (currentLevel <= ScanLevel.MINIMUM.value) {
                this.reportState(image, currentLevel, ScanStatus.LEVEL_TOO_LOW);
                return;
            }
            if (currentLevel == ScanLevel.DETECTING.value && this.retrying) {
                this.setDetecting(true);
                this.retrying = false;
            }
            // All remaining levels go through the guide checks.
            this.processNoCrop(image, mediaImage);
        } else {
            image.close();
        }
    }

    /**
     * Runs on the main thread: clearing captureDone makes the CAPTURED branch drop to IDLE, then
     * onRetry is called.
     */
    private void resetCapture() {
        this.captureDone = false;
        this.callback.onRetry();
    }

    /**
     * An accepted quad is cropped and checked, with the answer arriving in onDetectionResult; a
     * rejected quad keeps the level and reports NO_DOCUMENT.
     */
    private void processFrame(ImageProxy image, Image mediaImage) {
        if (this.isDocumentFrame(image, mediaImage)) {
            this.detect(SmartCropper.crop(this.frameBitmap, this.detectedPoints), isValid -> onDetectionResult(image, isValid));
        } else {
            this.reportState(image, this.currentState, ScanStatus.NO_DOCUMENT);
        }
    }

    private void onDetectionResult(ImageProxy image, Boolean isValid) {
        double level = isValid ? ScanLevel.DETECTING.value : this.currentState;
        ScanStatus state = isValid ? ScanStatus.VERIFIED : ScanStatus.NOT_VERIFIED;
        reportState(image, level, state);
    }

    /**
     * Without a document and with fallback on, the level drops: from DETECTING + 0.6 it becomes
     * DETECTING - 0.1 with the 0.1 threshold.
     */
    private void processNoCrop(ImageProxy image, Image mediaImage) {
        if (this.isDocumentFrame(image, mediaImage)) {
            if (!this.waiting) {
                this.setPoints(this.referencePoints);
            }
            this.detect(SmartCropper.crop(this.frameBitmap, this.detectedPoints), isValid -> onCropResult(image, isValid));
        } else if (!this.fallback) {
            this.reportState(image, ScanLevel.DETECTING.value, ScanStatus.NO_DOCUMENT);
        } else {
            this.reportState(image, Math.min(ScanLevel.DETECTING.value, this.currentState) - this.threshold, ScanStatus.NO_DOCUMENT);
        }
    }

    /**
     * Checks run in order: detector result, bounds with the edgeRatio margin, not too far inside
     * the guide, then corner angles. Each failure resets the level to exactly DETECTING with its
     * own status. Success adds stepSize to max(DETECTING, current), so with step 0.3 the level
     * goes DETECTING + 0.3, then + 0.6.
     */
    private void onCropResult(ImageProxy image, Boolean isValid) {
        double level;
        if (isValid) {
            this.scalePoints(image);
            if (this.isInsideBounds(this.detectedPoints, this.referencePoints, this.scaledWidth(this.detectedPoints, edgeRatio), this.scaledHeight(this.detectedPoints, edgeRatio))) {
                if (!this.isWithinReference(this.detectedPoints, this.referencePoints)) {
                    if (this.isSkewed(this.detectedPoints)) {
                        level = ScanLevel.DETECTING.value;
                        this.reportState(image, level, ScanStatus.SKEWED);
                        return;
                    } else {
                        level = Math.max(ScanLevel.DETECTING.value, this.currentState) + stepSize;
                        this.reportState(image, level, ScanStatus.HOLD_STEADY);
                        return;
                    }
                } else {
                    this.reportState(image, ScanLevel.DETECTING.value, ScanStatus.TOO_FAR);
                    return;
                }
            } else {
                level = ScanLevel.DETECTING.value;
                this.reportState(image, level, ScanStatus.OUT_OF_BOUNDS);
                return;
            }
        } else {
            this.reportState(image, ScanLevel.DETECTING.value, ScanStatus.NOT_VERIFIED);
        }
    }

    /**
     * Exactly DETECTING clears waiting and consumes firstFrame; exactly DETECTING + stepSize
     * republishes the guide points, and this matches because onCropResult forms that same sum from
     * DETECTING. A level equal to CAPTURING overrides the status with CAPTURED.
     */
    private void reportState(ImageProxy image, double level, ScanStatus state) {
        if (level == ScanLevel.DETECTING.value) {
            this.waiting = false;
            if (this.firstFrame) {
                this.firstFrame = false;
            } else {
                Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral(""));
            }
        } else if (level == ScanLevel.DETECTING.value + this.stepSize) {
            Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral(""));
            this.waiting = false;
            this.setPoints(this.referencePoints);
        }
        Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral("") + level);
        // The level is stored and the frame closed before the status goes out.
        this.finishFrame(image, level);
        this.notifyState(level == ScanLevel.CAPTURING.value ? ScanStatus.CAPTURED : state);
    }

    private void finishFrame(ImageProxy image, double level) {
        this.setTargetLevel(level);
        image.close();
    }

    /**
     * Overwrites frameBitmap and detectedPoints on every call, whether or not the quad passes.
     * Only wide quads pass: 900 by 600 gives 1.5, while 600 by 900 gives about 0.67 and fails.
     */
    private boolean isDocumentFrame(ImageProxy image, Image mediaImage) {
        this.frameBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        ImageConverter imageConverter = new ImageConverter(this.context);
        this.frameBitmap = imageConverter.toBitmap(mediaImage, this.frameBitmap);
        Matrix matrix = new Matrix();
        matrix.postRotate(image.getImageInfo().getRotationDegrees());
        this.frameBitmap = Bitmap.createBitmap(this.frameBitmap, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        this.detectedPoints = SmartCropper.scan(this.frameBitmap);
        double ratio = this.aspectRatio(this.detectedPoints);
        Log.d(EdgeDetector.decodeLiteral(""), EdgeDetector.decodeLiteral("") + ratio);
        return ratio >= 1.4 && ratio <= 1.95;
    }
}
