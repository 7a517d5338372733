/*
 * Carries the rider-registration reply; Gson reads annotated properties from capitalised JSON keys
 * and responseMessage from its own name.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

data class RegisterRiderResponse(
    @SerializedName("AppID") val appID: String,
    @SerializedName("Language") val language: String,
    @SerializedName("ResponseCode") val responseCode: Int,
    val responseMessage: String,
    @SerializedName("ResponseType") val responseType: String,
    @SerializedName("UserID") val userID: Int
)
