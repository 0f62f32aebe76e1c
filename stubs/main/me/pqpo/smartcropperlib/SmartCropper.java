/*
 * Stand-in for SmartCropper (me.pqpo.smartcropperlib), which no registry here serves. scan finds
 * the four corners of the document in a picture (the outermost pixels that differ from the
 * picture's border colour), crop warps a quadrilateral to an upright rectangle.
 */
package me.pqpo.smartcropperlib;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * scan compares each pixel's brightness with the mean brightness of the edge pixels, sampling
 * every step-th pixel (step is the shorter side over 240, at least 1). Among the samples that
 * stand out, it keeps those with the least and greatest x+y and x−y as the four corners. crop
 * solves the eight-unknown projective map from the output rectangle to the source quadrilateral by
 * Gauss-Jordan elimination, then copies the nearest source pixel, clamped to the picture, into
 * each output pixel.
 */
public final class SmartCropper {
    private static final int MIN_DIFFERENCE = 48;

    private SmartCropper() {
    }

    /** Corners top-left, top-right, bottom-right, bottom-left; the whole picture when nothing stands out. */
    public static Point[] scan(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        long border = 0;
        for (int x = 0; x < w; x++) border += luma(px[x]) + luma(px[(h - 1) * w + x]);
        for (int y = 0; y < h; y++) border += luma(px[y * w]) + luma(px[y * w + w - 1]);
        int background = (int) (border / (2L * (w + h)));
        Point tl = null, tr = null, br = null, bl = null;
        int step = Math.max(1, Math.min(w, h) / 240);
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                if (Math.abs(luma(px[y * w + x]) - background) < MIN_DIFFERENCE) continue;
                if (tl == null || x + y < tl.x + tl.y) tl = new Point(x, y);
                if (br == null || x + y > br.x + br.y) br = new Point(x, y);
                if (tr == null || x - y > tr.x - tr.y) tr = new Point(x, y);
                if (bl == null || x - y < bl.x - bl.y) bl = new Point(x, y);
            }
        }
        if (tl == null) {
            return new Point[] {new Point(0, 0), new Point(w - 1, 0), new Point(w - 1, h - 1), new Point(0, h - 1)};
        }
        return new Point[] {tl, tr, br, bl};
    }

    /** Warps the quadrilateral (top-left, top-right, bottom-right, bottom-left) to a rectangle. */
    public static Bitmap crop(Bitmap bitmap, Point[] q) {
        int outW = (int) Math.max(Math.max(dist(q[0], q[1]), dist(q[3], q[2])), 1);
        int outH = (int) Math.max(Math.max(dist(q[0], q[3]), dist(q[1], q[2])), 1);
        double[] m = homography(new double[] {0, 0, outW - 1, 0, outW - 1, outH - 1, 0, outH - 1},
                new double[] {q[0].x, q[0].y, q[1].x, q[1].y, q[2].x, q[2].y, q[3].x, q[3].y});
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] src = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        int[] out = new int[outW * outH];
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                double d = m[6] * x + m[7] * y + 1;
                int sx = (int) Math.round((m[0] * x + m[1] * y + m[2]) / d);
                int sy = (int) Math.round((m[3] * x + m[4] * y + m[5]) / d);
                out[y * outW + x] = src[Math.min(h - 1, Math.max(0, sy)) * w + Math.min(w - 1, Math.max(0, sx))];
            }
        }
        Bitmap result = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, outW, 0, 0, outW, outH);
        return result;
    }

    private static int luma(int c) {
        return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
    }

    private static double dist(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /** The 3x3 projective map (last entry 1) taking the four from-points to the four to-points. */
    private static double[] homography(double[] from, double[] to) {
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = from[2 * i], y = from[2 * i + 1], u = to[2 * i], v = to[2 * i + 1];
            a[2 * i] = new double[] {x, y, 1, 0, 0, 0, -u * x, -u * y, u};
            a[2 * i + 1] = new double[] {0, 0, 0, x, y, 1, -v * x, -v * y, v};
        }
        for (int c = 0; c < 8; c++) {
            int pivot = c;
            for (int r = c + 1; r < 8; r++) if (Math.abs(a[r][c]) > Math.abs(a[pivot][c])) pivot = r;
            double[] t = a[c]; a[c] = a[pivot]; a[pivot] = t;
            for (int r = 0; r < 8; r++) {
                if (r == c || a[c][c] == 0) continue;
                double f = a[r][c] / a[c][c];
                for (int k = c; k < 9; k++) a[r][k] -= f * a[c][k];
            }
        }
        double[] m = new double[8];
        for (int i = 0; i < 8; i++) m[i] = a[i][i] == 0 ? 0 : a[i][8] / a[i][i];
        return m;
    }
}
