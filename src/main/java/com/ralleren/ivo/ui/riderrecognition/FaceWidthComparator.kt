/*
 * Sorts ML Kit faces widest bounding box first; a null face throws a NullPointerException.
 */
package com.ralleren.ivo.ui.riderrecognition

import com.google.mlkit.vision.face.Face

import java.util.Comparator

object FaceWidthComparator : Comparator<Face?> {
    override fun compare(f1: Face?, f2: Face?): Int {
        return f2?.boundingBox!!.width().compareTo(f1?.boundingBox!!.width())
    }
}
