/*
 * Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite), whose served builds
 * load libtensorflowlite_jni.so, an Android-only native library that cannot load on a desktop JVM,
 * and the app's two model files are not in the repository. Only what the app's model classes call.
 *
 * The model buffer is a placeholder whose first line reads "placeholder-model <kind> <outputs>".
 * Input: float[1][H][W][3], normalised RGB. Output: float[1][outputs]. Rules per kind:
 * - embedding (outputs = g * g * 3): the mean of each channel over a g x g grid of equal cells
 *   (cells row by row, R G B within a cell), unscaled. Equal faces give equal embeddings, and
 *   the Euclidean distance grows with the colour difference: with g = 8, the same face one level
 *   (1/128) lighter in every channel lies sqrt(192) / 128 = 0.11 away, faces of visibly other
 *   colours or layout lie beyond 2.
 * - mask (outputs = 2): {m, 1 - m} with m = min(1, |U - L| / 0.6), where U and L are the mean
 *   colours (RGB vectors) of the middle half of the columns over rows 20-45 % (eyes) and rows
 *   60-85 % (mouth and chin). A cover over the lower face makes the two bands differ.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * TensorFlow Lite's Interpreter is AutoCloseable and frees native memory on close(), but this
 * class has no close().
 */
public final class Interpreter {

    private final String kind;
    private final int outputs;

    public Interpreter(ByteBuffer byteBuffer) {
        ByteBuffer model = byteBuffer.duplicate();
        model.rewind();
        byte[] bytes = new byte[model.remaining()];
        model.get(bytes);
        String[] header = new String(bytes, StandardCharsets.US_ASCII).split("\n")[0].trim().split(" ");
        if (header.length != 3 || !header[0].equals("placeholder-model")
                || !(header[1].equals("embedding") || header[1].equals("mask"))) {
            throw new IllegalArgumentException("Not a placeholder model this stand-in can run");
        }
        kind = header[1];
        outputs = Integer.parseInt(header[2]);
    }

    /**
     * Only float arrays are taken and only the output length is checked, so any image size runs.
     * TensorFlow Lite also accepts ByteBuffer input and rejects input that does not fit the
     * model's input tensor.
     */
    public void run(Object input, Object output) {
        float[][][] image = ((float[][][][]) input)[0];
        float[] out = ((float[][]) output)[0];
        if (out.length != outputs) {
            throw new IllegalArgumentException("Output holds " + out.length + " values, the model gives " + outputs);
        }
        if (kind.equals("embedding")) {
            embed(image, out);
        } else {
            mask(image, out);
        }
    }

    private static void embed(float[][][] image, float[] out) {
        int g = (int) Math.round(Math.sqrt(out.length / 3.0));
        int h = image.length;
        int w = image[0].length;
        for (int cy = 0; cy < g; cy++) {
            for (int cx = 0; cx < g; cx++) {
                int y0 = cy * h / g, y1 = (cy + 1) * h / g, x0 = cx * w / g, x1 = (cx + 1) * w / g;
                for (int c = 0; c < 3; c++) {
                    double sum = 0;
                    for (int y = y0; y < y1; y++) {
                        for (int x = x0; x < x1; x++) {
                            sum += image[y][x][c];
                        }
                    }
                    double mean = sum / ((y1 - y0) * (x1 - x0));
                    out[(cy * g + cx) * 3 + c] = (float) mean;
                }
            }
        }
    }

    private static double[] bandMean(float[][][] image, double top, double bottom) {
        int h = image.length;
        int w = image[0].length;
        double[] mean = new double[3];
        int n = 0;
        for (int y = (int) (top * h); y < (int) (bottom * h); y++) {
            for (int x = w / 4; x < 3 * w / 4; x++) {
                for (int c = 0; c < 3; c++) {
                    mean[c] += image[y][x][c];
                }
                n++;
            }
        }
        for (int c = 0; c < 3; c++) {
            mean[c] /= n;
        }
        return mean;
    }

    private static void mask(float[][][] image, float[] out) {
        double[] upper = bandMean(image, 0.20, 0.45);
        double[] lower = bandMean(image, 0.60, 0.85);
        double diff = Math.sqrt(Math.pow(upper[0] - lower[0], 2) + Math.pow(upper[1] - lower[1], 2) + Math.pow(upper[2] - lower[2], 2));
        float m = (float) Math.min(1.0, diff / 0.6);
        out[0] = m;
        out[1] = 1 - m;
    }
}
