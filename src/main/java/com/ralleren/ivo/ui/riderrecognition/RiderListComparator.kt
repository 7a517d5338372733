package com.ralleren.ivo.ui.riderrecognition

import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Sorts by pickUpDateTime, earliest first; equal times compare as 0. The times are Date.toString()
 * text, so they are compared as the dates they name; one that does not parse comes first.
 */
object RiderListComparator: Comparator<SimilarityClassifier.Recognition> {
    override fun compare(
        riderFace1: SimilarityClassifier.Recognition,
        riderFace2: SimilarityClassifier.Recognition
    ) = pickUpTime(riderFace1).compareTo(pickUpTime(riderFace2))

    private fun pickUpTime(riderFace: SimilarityClassifier.Recognition): Long =
        SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
            .parse(riderFace.pickUpDateTime, ParsePosition(0))?.time ?: 0L
}
