/*
 * Holds the onboarding reply that Gson parses; each SerializedName maps a capitalised JSON key
 * onto a camel-case property, and responseMessage has no annotation, so it is read from a key of
 * that exact name.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

/**
 * language and confirmationNo are var, so they can change after parsing; their defaults apply to
 * Kotlin constructor calls.
 */
data class OnBoardingResponse(
    @SerializedName("AOBSuccessful") val aoBSuccessful: Boolean,
    @SerializedName("Language") var language: String = "en",
    @SerializedName("ResponseCode") val responseCode: Int,
    val responseMessage: String,
    @SerializedName("ResponseType") val responseType: String,
    @SerializedName("UserID") val userID: Int,
    @SerializedName("msgkey") val msgkey: String,
    @SerializedName("RiderID") val riderID: String,
    @SerializedName("ProgramID") val programID: String,
    @SerializedName("ConfirmationNo") var confirmationNo : String = "",
    @SerializedName("UnknownFaceImageID") val unknownFaceImageID: String,
    @SerializedName("RiderName") val riderName: String,
    @SerializedName("FaceDirection") val faceDirection: String,
    @SerializedName("RiderLang") val riderLang: String
)
