/*
 * Mutable record bundling a rider's identifiers and name with a face Bitmap, float-array data, a
 * distance, a time string and an announced flag.
 */
package com.ralleren.ivo.classes

import android.graphics.Bitmap

/**
 * Generated equals and hashCode cover every property, including the Bitmap and the array.
 */
data class UnRecognizedRider(
    var uniqueID: Int,
    var trackingID: String,
    var recognizedSide: String,
    var riderKey: String,
    var riderId: String,
    var programId: String,
    var confirmationNo: String,
    var riderName: String,
    var faceBitmap: Bitmap,
    var extra: Array<FloatArray>,
    var distance: Float,
    var recognitionTime: String,
    var announced: Boolean
)
