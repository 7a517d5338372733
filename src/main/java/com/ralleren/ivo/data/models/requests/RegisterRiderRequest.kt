/*
 * Holds rider registration fields; with no annotations, JSON keys follow the property names unless
 * Gson is configured otherwise.
 */
package com.ralleren.ivo.data.models.requests

data class RegisterRiderRequest(
    val appid: String,
    val appversion: String,
    val bEnableEnhancedSecurity: String,
    val base64imagedatastring: String,
    val language: String,
    val riderid: String,
    val userid: String
)
