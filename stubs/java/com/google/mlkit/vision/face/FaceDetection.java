/*
 * Stand-in for ML Kit's FaceDetection (com.google.mlkit:face-detection), which is not served here
 * (neither is play-services-mlkit-face-detection). Only getClient, as the app calls it.
 */
package com.google.mlkit.vision.face;

public class FaceDetection {

    /**
     * ML Kit also offers getClient() without options; not here.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
