/*
 * Carries a rider face-image reply for Gson; base64imagedatastring and responseMessage lack
 * SerializedName, so they are read from JSON keys spelled exactly as the properties, while the
 * others use capitalised keys.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

data class RiderFaceImageResponse(
    @SerializedName("AppID") val appID: String,
    val base64imagedatastring: String,
    @SerializedName("Language") val language: String,
    @SerializedName("ProgramID") val programID: String,
    @SerializedName("ResponseCode") val responseCode: Int,
    val responseMessage: String,
    @SerializedName("ResponseType") val responseType: String,
    @SerializedName("RiderID") val riderID: String,
    @SerializedName("UserID") val userID: Int
)
