/*
 * Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection), which is not served here.
 * Only process(InputImage), which runs this rule on the image's bitmap (rotation 0, as the app
 * passes it):
 * - Background: the mean colour of the border pixels. Foreground: pixels whose R, G and B differ
 *   from it by more than 60 in sum.
 * - The face region spans the columns holding at least max(2, height / 50) foreground pixels and
 *   the rows holding at least max(2, width / 50). None, or a region narrower than minFaceSize times
 *   the image width: no face. One region per image, so at most one face.
 * - boundingBox: the square of side max(region width, region height) centred on the region.
 * - m = mean luminance of the region's foreground pixels; dark pixels are foreground pixels below
 *   m / 2. The upper half of the region, split at its centre column, holds the eyes: the subject's
 *   right eye in the image's left part, the left eye in the right part. Eye open probability =
 *   min(1, (m - darkest luminance in the part) / (m / 2)). An eye sits at the centroid of its part's
 *   dark pixels, or at the part's centre column 40 % down the region when it has none.
 *   headEulerAngleZ = angle in degrees of the line from the image-left to the image-right eye;
 *   headEulerAngleY = 90 * (eyes' mid x - region centre x) / region width;
 *   headEulerAngleX = 90 * (region top + 40 % of its height - eyes' mid y) / region height.
 *   smilingProbability = share of dark pixels among the foreground pixels of the lowest third.
 *   The probabilities are null unless classification is CLASSIFICATION_MODE_ALL.
 * - trackingId: a face whose box has IoU > 0.5 with a box of this detector's previous call keeps
 *   that id, otherwise it takes the next id (from 1); null unless tracking is enabled.
 * Detection runs at once in process(); the returned Task (the served play-services-tasks) is
 * complete, so its listeners are posted to the main looper.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

/**
 * ML Kit's FaceDetector is an interface that can be closed with close(). This class has no
 * close(), and its tracking state lasts as long as the instance.
 */
public class FaceDetector {

    private final FaceDetectorOptions options;
    private List<Face> previousFaces = new ArrayList<>();
    private int nextTrackingId = 1;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /**
     * Detection runs on the caller's thread before this returns, and the image's rotation is never
     * read. ML Kit detects in the background and applies the rotation given to InputImage.
     */
    public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(findFaces(image.getBitmapInternal()));
    }

    private static int luminance(int pixel) {
        return (299 * ((pixel >> 16) & 0xFF) + 587 * ((pixel >> 8) & 0xFF) + 114 * (pixel & 0xFF)) / 1000;
    }

    /**
     * ML Kit can report several faces per image from a trained model. This colour rule yields at
     * most one, so two people side by side merge into one region spanning both.
     */
    private synchronized List<Face> findFaces(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        long sumR = 0, sumG = 0, sumB = 0;
        int borderCount = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (y == 0 || y == h - 1 || x == 0 || x == w - 1) {
                    int p = pixels[y * w + x];
                    sumR += (p >> 16) & 0xFF;
                    sumG += (p >> 8) & 0xFF;
                    sumB += p & 0xFF;
                    borderCount++;
                }
            }
        }
        long bgR = sumR / borderCount, bgG = sumG / borderCount, bgB = sumB / borderCount;

        boolean[] foreground = new boolean[w * h];
        int[] columnCount = new int[w];
        int[] rowCount = new int[h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                if (Math.abs(((p >> 16) & 0xFF) - bgR) + Math.abs(((p >> 8) & 0xFF) - bgG) + Math.abs((p & 0xFF) - bgB) > 60) {
                    foreground[y * w + x] = true;
                    columnCount[x]++;
                    rowCount[y]++;
                }
            }
        }

        int left = -1, right = -1, top = -1, bottom = -1;
        for (int x = 0; x < w; x++) {
            if (columnCount[x] >= Math.max(2, h / 50)) {
                if (left < 0) left = x;
                right = x + 1;
            }
        }
        for (int y = 0; y < h; y++) {
            if (rowCount[y] >= Math.max(2, w / 50)) {
                if (top < 0) top = y;
                bottom = y + 1;
            }
        }
        List<Face> faces = new ArrayList<>();
        if (left < 0 || top < 0 || right - left < options.minFaceSize * w) {
            previousFaces = faces;
            return faces;
        }
        int regionWidth = right - left;
        int regionHeight = bottom - top;
        int centreX = (left + right) / 2;

        long lumSum = 0;
        int lumCount = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (foreground[y * w + x]) {
                    lumSum += luminance(pixels[y * w + x]);
                    lumCount++;
                }
            }
        }
        float m = (float) lumSum / lumCount;

        // Eyes: part 0 is the image's left half of the upper half, part 1 its right half
        float[] eyeOpen = new float[2];
        float[] eyeX = new float[2];
        float[] eyeY = new float[2];
        for (int part = 0; part < 2; part++) {
            int x0 = part == 0 ? left : centreX;
            int x1 = part == 0 ? centreX : right;
            int darkest = (int) m;
            long darkX = 0, darkY = 0;
            int darkCount = 0;
            for (int y = top; y < top + regionHeight / 2; y++) {
                for (int x = x0; x < x1; x++) {
                    if (foreground[y * w + x]) {
                        int lum = luminance(pixels[y * w + x]);
                        darkest = Math.min(darkest, lum);
                        if (lum < m / 2) {
                            darkX += x;
                            darkY += y;
                            darkCount++;
                        }
                    }
                }
            }
            // ML Kit estimates openness with a classifier, but here it follows only from relative
            // darkness. With m = 100, a part whose darkest pixel is 50 or darker gives 1.
            eyeOpen[part] = Math.min(1f, (m - darkest) / (m / 2));
            eyeX[part] = darkCount > 0 ? (float) darkX / darkCount : (x0 + x1) / 2f;
            eyeY[part] = darkCount > 0 ? (float) darkY / darkCount : top + 0.4f * regionHeight;
        }

        int lowDark = 0, lowCount = 0;
        for (int y = top + 2 * regionHeight / 3; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (foreground[y * w + x]) {
                    lowCount++;
                    if (luminance(pixels[y * w + x]) < m / 2) lowDark++;
                }
            }
        }
        float smiling = lowCount > 0 ? (float) lowDark / lowCount : 0f;

        float angleZ = (float) Math.toDegrees(Math.atan2(eyeY[1] - eyeY[0], eyeX[1] - eyeX[0]));
        float angleY = 90f * ((eyeX[0] + eyeX[1]) / 2f - (left + right) / 2f) / regionWidth;
        float angleX = 90f * (top + 0.4f * regionHeight - (eyeY[0] + eyeY[1]) / 2f) / regionHeight;

        int side = Math.max(regionWidth, regionHeight);
        int boxLeft = (left + right - side) / 2;
        int boxTop = (top + bottom - side) / 2;
        Rect box = new Rect(boxLeft, boxTop, boxLeft + side, boxTop + side);

        Integer trackingId = null;
        if (options.trackingEnabled) {
            for (Face previous : previousFaces) {
                if (iou(box, previous.getBoundingBox()) > 0.5f) {
                    trackingId = previous.getTrackingId();
                }
            }
            if (trackingId == null) {
                trackingId = nextTrackingId++;
            }
        }

        boolean classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
        faces.add(new Face(box, trackingId, angleX, angleY, angleZ,
                classify ? eyeOpen[1] : null, classify ? eyeOpen[0] : null, classify ? smiling : null));
        previousFaces = faces;
        return faces;
    }

    private static float iou(Rect a, Rect b) {
        int iw = Math.min(a.right, b.right) - Math.max(a.left, b.left);
        int ih = Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top);
        if (iw <= 0 || ih <= 0) return 0f;
        float intersection = (float) iw * ih;
        return intersection / ((float) a.width() * a.height() + (float) b.width() * b.height() - intersection);
    }
}
