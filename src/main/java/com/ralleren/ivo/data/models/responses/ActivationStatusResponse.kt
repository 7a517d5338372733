/*
 * Reply saying whether the device is activated, along with the user ID, language and response
 * details.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

/**
 * responseMessage has no SerializedName, so Gson maps it only from a key spelled exactly
 * responseMessage.
 */
data class ActivationStatusResponse(

    @SerializedName("IsDeviceActivated")
    val isDeviceActivated: Boolean,

    @SerializedName("Language")
    val language: String,

    @SerializedName("ResponseCode")
    val responseCode: Int,

    val responseMessage: String,

    @SerializedName("ResponseType")
    val responseType: String,

    @SerializedName("UserID")
    val userID: Int
)
