/*
 * A single compile-time flag that selects how adding a rider behaves.
 */
package com.ralleren.ivo.ui.riderrecognition

/**
 * Chooses how the add-rider area works: verOne registers the face directly.
 */
object Rider {
    const val verOne = true
}
