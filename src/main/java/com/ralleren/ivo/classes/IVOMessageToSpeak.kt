/*
 * Mutable record pairing a message string with its langauge string.
 */
package com.ralleren.ivo.classes

data class IVOMessageToSpeak(
    var langauge: String,
    var message: String
)
