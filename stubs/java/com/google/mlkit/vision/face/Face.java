/*
 * Stand-in for ML Kit's Face (com.google.mlkit:face-detection), which is not served here. Holds
 * what the FaceDetector stand-in finds; only the getters the app reads.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * ML Kit's Face also offers landmark and contour getters (getLandmark, getContour and their getAll
 * forms), but this one has none, since the detector finds neither.
 */
public class Face {

    private final Rect boundingBox;
    private final Integer trackingId;
    private final float headEulerAngleX;
    private final float headEulerAngleY;
    private final float headEulerAngleZ;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final Float smilingProbability;

    Face(Rect boundingBox, Integer trackingId, float headEulerAngleX, float headEulerAngleY, float headEulerAngleZ,
         Float leftEyeOpenProbability, Float rightEyeOpenProbability, Float smilingProbability) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
        this.headEulerAngleZ = headEulerAngleZ;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.smilingProbability = smilingProbability;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** Null unless tracking is enabled. */
    public Integer getTrackingId() {
        return trackingId;
    }

    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getHeadEulerAngleZ() {
        return headEulerAngleZ;
    }

    /** Null unless classification is CLASSIFICATION_MODE_ALL. */
    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }
}
