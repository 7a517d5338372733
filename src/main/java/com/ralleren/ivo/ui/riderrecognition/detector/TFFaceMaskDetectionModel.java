/*
 * Classifies a face image with a TensorFlow Lite model. create loads the label list and the model
 * bytes from the app's assets and builds the interpreter. recognizeImage turns the bitmap's
 * top-left inputSize square into normalised RGB floats, runs the model once and pairs each output
 * score with the label of the same index. The label count sets the output width, so the model must
 * give exactly one score per line of the labels file. Instances come only from create, which fills
 * every field before returning.
 */
package com.ralleren.ivo.ui.riderrecognition.detector;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.ralleren.ivo.ui.riderrecognition.tflite.MaskClassifier;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/* Note: Tells masked faces from bare ones with the mask model */
public class TFFaceMaskDetectionModel implements MaskClassifier {

    /**
     * The shared 127.5 for mean and deviation maps a channel from 0..255 onto -1..1: 0 gives -1
     * and 255 gives 1.
     */
    private static final float IMAGE_MEAN = 127.5f;
    private static final float IMAGE_STD = 127.5f;

    private final List<String> labels = new ArrayList<>();
    /**
     * Side of the square input in pixels; the bitmap must be at least this large both ways or
     * getPixels throws.
     */
    private int inputSize;
    private Interpreter tfLite;

    private TFFaceMaskDetectionModel() {
    }

    /**
     * Reads the whole asset into a direct buffer, which is what the interpreter takes.
     */
    static ByteBuffer loadModelFile(AssetManager assets, String modelFilename) throws IOException {
        try (InputStream inputStream = assets.open(modelFilename)) {
            byte[] model = inputStream.readAllBytes();
            ByteBuffer buffer = ByteBuffer.allocateDirect(model.length).order(ByteOrder.nativeOrder());
            buffer.put(model);
            // The put leaves the position at the end; rewind sets it back to 0 so the model is
            // read from its first byte.
            buffer.rewind();
            return buffer;
        }
    }

    /**
     * Reads one label per line; the file name comes with the android_asset URI prefix.
     */
    static List<String> loadLabels(AssetManager assets, String labelFilename) throws IOException {
        // A name without the prefix splits into one element, so index 1 throws; with the prefix,
        // the text after it is the asset path.
        String actualFilename = labelFilename.split("file:///android_asset/")[1];
        List<String> labels = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(assets.open(actualFilename)))) {
            String line;
            while ((line = br.readLine()) != null) {
                labels.add(line);
            }
        }
        return labels;
    }

    public static MaskClassifier create(final AssetManager assetManager, final String modelFilename, final String labelFilename, final int inputSize) throws IOException {
        final TFFaceMaskDetectionModel d = new TFFaceMaskDetectionModel();
        d.labels.addAll(loadLabels(assetManager, labelFilename));
        d.inputSize = inputSize;
        d.tfLite = new Interpreter(loadModelFile(assetManager, modelFilename));
        return d;
    }

    @Override
    public List<Recognition> recognizeImage(final Bitmap bitmap) {
        float[][][][] input = new float[1][inputSize][inputSize][3];
        int[] intValues = new int[inputSize * inputSize];
        bitmap.getPixels(intValues, 0, inputSize, 0, 0, inputSize, inputSize);
        for (int i = 0; i < inputSize; ++i) {
            for (int j = 0; j < inputSize; ++j) {
                int pixelValue = intValues[i * inputSize + j];
                // Example: pixel 0xFF804020 gives R 128 → 0.0039, G 64 → -0.498 and B 32 → -0.749,
                // and its alpha is dropped.
                input[0][i][j][0] = (((pixelValue >> 16) & 0xFF) - IMAGE_MEAN) / IMAGE_STD;
                input[0][i][j][1] = (((pixelValue >> 8) & 0xFF) - IMAGE_MEAN) / IMAGE_STD;
                input[0][i][j][2] = ((pixelValue & 0xFF) - IMAGE_MEAN) / IMAGE_STD;
            }
        }

        float[][] output = new float[1][labels.size()];
        tfLite.run(input, output);

        final List<Recognition> recognitions = new ArrayList<>();
        for (int i = 0; i < labels.size(); ++i) {
            // The id is the label's index as text; List.sort is stable, so equal scores keep label
            // order.
            recognitions.add(new Recognition("" + i, labels.get(i), output[0][i]));
        }
        // Best first
        recognitions.sort((r1, r2) -> Float.compare(r2.getConfidence(), r1.getConfidence()));
        return recognitions;
    }
}
