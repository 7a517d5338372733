package com.ralleren.ivo.enumuration

/**
 * Reordering these constants changes their ordinal values.
 */
enum class FaceDirection {
    FRONT,LEFT,RIGHT,UP,DOWN
}
