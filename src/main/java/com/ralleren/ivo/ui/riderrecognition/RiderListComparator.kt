package com.ralleren.ivo.ui.riderrecognition

import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier

/**
 * Sorts by pickUpDateTime, earliest first; equal times compare as 0.
 */
object RiderListComparator: Comparator<SimilarityClassifier.Recognition> {
    override fun compare(
        riderFace1: SimilarityClassifier.Recognition,
        riderFace2: SimilarityClassifier.Recognition
    ) = riderFace1.pickUpDateTime.compareTo(riderFace2.pickUpDateTime)
}
