/*
 * Mutable record of a message string with its tracking id and spokenTime strings.
 */
package com.ralleren.ivo.classes

data class SpokenMessage(
    var trackingId: String,
    var message: String,
    var spokenTime: String
)
