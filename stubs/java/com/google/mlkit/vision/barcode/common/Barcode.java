/*
 * Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning), whose served build needs the
 * Android-only native libbarhopper_v3.so. Holds what the BarcodeScanner stand-in decodes with
 * ZXing; only the members the app reads, with ML Kit's format values.
 */
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

public class Barcode {

    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_AZTEC = 4096;

    private final Rect boundingBox;
    private final String rawValue;

    public Barcode(Rect boundingBox, String rawValue) {
        this.boundingBox = boundingBox;
        this.rawValue = rawValue;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public String getRawValue() {
        return rawValue;
    }

    /** For the text the app reads, the value as decoded. */
    public String getDisplayValue() {
        return rawValue;
    }
}
