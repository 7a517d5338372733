/*
 * create loads the labels and the model through TFFaceMaskDetectionModel's loaders and wraps the
 * model in a TensorFlow Lite Interpreter. createEmbeddings scales a square face into the model's
 * input and returns its 192-value embedding. recognizeImage embeds a face, compares it with every
 * stored embedding of every registered rider, and builds a new Recognition that carries the
 * nearest rider's details together with the new embedding. register and remove edit the map that
 * recognizeImage searches; a second register with the same rider, program and confirmation values
 * replaces the first.
 */
package com.ralleren.ivo.ui.riderrecognition.detector;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.ralleren.ivo.enumuration.FaceDirection;
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier;

import org.tensorflow.lite.Interpreter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/* Note: Face embeddings from the face model, and the riders they are matched against */
public class TFFaceDetectionAPIModel implements SimilarityClassifier {

    /**
     * Length of the embedding row; the model's output must match it.
     */
    private static final int OUTPUT_SIZE = 192;
    /**
     * (value - 128) / 128 maps a channel byte to [-1, 1): 0 gives -1, 128 gives 0 and 255 gives
     * 0.9921875.
     */
    private static final float IMAGE_MEAN = 128.0f;
    private static final float IMAGE_STD = 128.0f;

    private final List<String> labels = new ArrayList<>();
    /**
     * Side of the square input; only the top-left inputSize x inputSize pixels of a bitmap are
     * read, so a smaller bitmap makes getPixels throw.
     */
    private int inputSize;
    private Interpreter tfLite;

    // Registered riders, keyed by rider id + program id + confirmation number
    private final ConcurrentHashMap<String, Recognition> registered = new ConcurrentHashMap<>();

    private TFFaceDetectionAPIModel() {
    }

    public static SimilarityClassifier create(final AssetManager assetManager, final String modelFilename, final String labelFilename, final int inputSize) throws IOException {
        final TFFaceDetectionAPIModel d = new TFFaceDetectionAPIModel();
        d.labels.addAll(TFFaceMaskDetectionModel.loadLabels(assetManager, labelFilename));
        d.inputSize = inputSize;
        d.tfLite = new Interpreter(TFFaceMaskDetectionModel.loadModelFile(assetManager, modelFilename));
        return d;
    }

    /**
     * A rider's registry key: the three values joined with no separator.
     */
    private static String key(Recognition recognition) {
        return recognition.getRiderId() + recognition.getProgramId() + recognition.getConfirmationNo();
    }

    @Override
    public void register(Recognition recognition) {
        registered.put(key(recognition), recognition);
    }

    @Override
    public void remove(Recognition recognition) {
        registered.remove(key(recognition));
    }

    /**
     * Runs the inputSize x inputSize face through the model; the caller stores the result.
     */
    @Override
    public float[][] createEmbeddings(Bitmap bitmap, Recognition recognition) {
        // A batch of one image, laid out as rows by columns by RGB.
        float[][][][] input = new float[1][inputSize][inputSize][3];
        int[] intValues = new int[inputSize * inputSize];
        bitmap.getPixels(intValues, 0, inputSize, 0, 0, inputSize, inputSize);
        for (int i = 0; i < inputSize; ++i) {
            for (int j = 0; j < inputSize; ++j) {
                int pixelValue = intValues[i * inputSize + j];
                // Red, green and blue are taken from bits 16, 8 and 0 of each ARGB pixel; alpha is
                // ignored.
                input[0][i][j][0] = (((pixelValue >> 16) & 0xFF) - IMAGE_MEAN) / IMAGE_STD;
                input[0][i][j][1] = (((pixelValue >> 8) & 0xFF) - IMAGE_MEAN) / IMAGE_STD;
                input[0][i][j][2] = ((pixelValue & 0xFF) - IMAGE_MEAN) / IMAGE_STD;
            }
        }
        float[][] embeddings = new float[1][OUTPUT_SIZE];
        tfLite.run(input, embeddings);
        return embeddings;
    }

    /**
     * Euclidean distance over the length of a; b must be at least as long.
     */
    private static float distance(float[] a, float[] b) {
        float sum = 0;
        for (int i = 0; i < a.length; i++) {
            float diff = a[i] - b[i];
            sum += diff * diff;
        }
        return (float) Math.sqrt(sum);
    }

    /**
     * Finds the registered rider nearest to the face (Euclidean distance over each stored
     * embedding of the rider, smaller is closer). With no rider registered the result has rider
     * id "0".
     */
    @Override
    public Recognition recognizeImage(String trackingId, Bitmap bitmap, RectF boundingBox, FaceDirection faceDirection) {
        float[][] embeddings = createEmbeddings(bitmap, null);

        Recognition nearest = null;
        // Starting at Float.MAX_VALUE lets the first stored embedding win; if none exist, the
        // distance stays at MAX_VALUE.
        float nearestDistance = Float.MAX_VALUE;
        for (Recognition rider : registered.values()) {
            // Up to five embeddings per rider are compared and null ones are skipped, so a rider
            // matches by whichever stored embedding is closest.
            float[][][] known = {rider.getExtra(), rider.getLeftFaceEmbedding(), rider.getRightFaceEmbedding(), rider.getFaceUpEmbedding(), rider.getFaceDownEmbedding()};
            for (float[][] knownEmbedding : known) {
                if (knownEmbedding != null) {
                    float distance = distance(embeddings[0], knownEmbedding[0]);
                    // Strict less-than keeps the first of equal distances, and the map's iteration
                    // order decides which one that is.
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = rider;
                    }
                }
            }
        }

        Recognition result;
        if (nearest == null) {
            // No match gives rider "0" with an empty name and face, which MultiBoxTracker's label
            // leaves without a rider line.
            result = new Recognition("0", "", "", nearestDistance, boundingBox);
        } else {
            // A fresh Recognition is built, so setting extra, tracking id and side below leaves
            // the registered entry untouched.
            result = new Recognition(nearest.getRiderId(), nearest.getRiderName(), nearest.getFaceBase64(), nearestDistance, boundingBox);
            result.setProgramId(nearest.getProgramId());
            result.setConfirmationNo(nearest.getConfirmationNo());
            result.setFaceCreationTime(nearest.getFaceCreationTime());
            result.setStraightFaceBitmap(nearest.getStraightFaceBitmap());
            result.setPickUpDateTime(nearest.getPickUpDateTime());
            result.setDoDateTime(nearest.getDoDateTime());
            result.setPuAddress(nearest.getPuAddress());
            result.setPuLat(nearest.getPuLat());
            result.setPuLng(nearest.getPuLng());
            result.setDoAddress(nearest.getDoAddress());
            result.setDoLat(nearest.getDoLat());
            result.setDoLng(nearest.getDoLng());
            result.setPaymentMethod(nearest.getPaymentMethod());
            result.setFare(nearest.getFare());
            result.setRiderLanguage(nearest.getRiderLanguage());
            result.setOnBoardedTrip(nearest.isOnBoardedTrip());
        }
        // extra holds this face's embedding, not the rider's, so the caller can store it.
        result.setExtra(embeddings);
        result.setTrackingId(trackingId);
        result.setRecognizedSide(faceDirection.toString().substring(0, 1));
        return result;
    }
}
