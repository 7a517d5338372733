/*
 * Mutable record tying a rider key and confirmation number to a SimilarityClassifier Recognition
 * result, a time string and two boolean status flags.
 */
package com.ralleren.ivo.classes

import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier

data class RecognizedRider(
    var riderKey: String,
    var confirmationNo: String,
    var recognition: SimilarityClassifier.Recognition,
    var recognitionTime: String,
    var onBoardingRequestSent: Boolean,
    var showOnBoardedStatus: Boolean
)
