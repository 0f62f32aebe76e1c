/*
 * Stand-in engine behind the face-detection stand-ins (availability, service*, local*): it finds
 * "faces" as the connected regions of a picture that stand out from its border colour, each at
 * least 1% of the picture. A blank picture has none.
 */
package facefinder;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Shrinks the picture to at most 96 pixels a side and takes the mean brightness of its edge pixels
 * as the background. It then flood-fills four-connected regions whose brightness differs from that
 * background by 48 or more, and drops any region under 1% of the shrunk picture. For each region
 * it keeps, it reports its pixel count over its bounding box, the box's share and its own share of
 * the picture, its principal-axis angle taken from second moments, and the order in which it was
 * found.
 */
public final class FaceFinder {
    private static final int GRID = 96;
    private static final int MIN_DIFFERENCE = 48;

    private FaceFinder() {
    }

    /** One region found: the fill of its box, its box's and its own share of the picture, its tilt. */
    public static final class Face {
        public final float confidence;
        public final float size;
        public final float rotation;
        public final float weight;
        public final int index;

        Face(float confidence, float size, float rotation, float weight, int index) {
            this.confidence = confidence;
            this.size = size;
            this.rotation = rotation;
            this.weight = weight;
            this.index = index;
        }
    }

    public static List<Face> find(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.min(GRID, bitmap.getWidth()),
                Math.min(GRID, bitmap.getHeight()), false);
        int w = small.getWidth();
        int h = small.getHeight();
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        long border = 0;
        for (int x = 0; x < w; x++) border += luma(px[x]) + luma(px[(h - 1) * w + x]);
        for (int y = 0; y < h; y++) border += luma(px[y * w]) + luma(px[y * w + w - 1]);
        int background = (int) (border / (2L * (w + h)));
        boolean[] seen = new boolean[w * h];
        List<Face> faces = new ArrayList<>();
        int[] queue = new int[w * h];
        for (int start = 0; start < w * h; start++) {
            if (seen[start] || Math.abs(luma(px[start]) - background) < MIN_DIFFERENCE) continue;
            int head = 0, tail = 0, minX = w, minY = h, maxX = 0, maxY = 0;
            double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int p = queue[head++], x = p % w, y = p / w;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                sx += x; sy += y; sxx += x * x; syy += y * y; sxy += x * y;
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && Math.abs(luma(px[n]) - background) >= MIN_DIFFERENCE) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            int count = tail;
            if (count * 100 < w * h) continue;
            double mx = sx / count, my = sy / count;
            double cxx = sxx / count - mx * mx, cyy = syy / count - my * my, cxy = sxy / count - mx * my;
            float rotation = (float) Math.toDegrees(0.5 * Math.atan2(2 * cxy, cxx - cyy));
            int box = (maxX - minX + 1) * (maxY - minY + 1);
            faces.add(new Face((float) count / box, (float) box / (w * h), rotation, (float) count / (w * h), faces.size()));
        }
        return faces;
    }

    private static int luma(int c) {
        return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
    }
}
