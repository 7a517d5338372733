/*
 * Identifies a rider, user and app for a face-image request.
 */
package com.ralleren.ivo.data.models.requests

data class RiderFaceImageRequest(
    val riderid: String,
    val userid: String,
    val appid: String
)
