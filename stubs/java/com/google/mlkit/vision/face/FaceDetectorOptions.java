/*
 * Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit:face-detection), which is not served
 * here. Only the builder calls the app makes. The minimum face size and tracking shape what the
 * FaceDetector stand-in reports; it finds no landmarks and has one speed, so the landmark and
 * performance modes change nothing.
 */
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;

    final int classificationMode;
    final float minFaceSize;
    final boolean trackingEnabled;

    private FaceDetectorOptions(int classificationMode, float minFaceSize, boolean trackingEnabled) {
        this.classificationMode = classificationMode;
        this.minFaceSize = minFaceSize;
        this.trackingEnabled = trackingEnabled;
    }

    /**
     * ML Kit's builder also has setContourMode, which is absent here.
     */
    public static class Builder {
        private int classificationMode = 1;
        private float minFaceSize = 0.1f;
        private boolean trackingEnabled = false;

        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public Builder enableTracking() {
            this.trackingEnabled = true;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(classificationMode, minFaceSize, trackingEnabled);
        }
    }
}
