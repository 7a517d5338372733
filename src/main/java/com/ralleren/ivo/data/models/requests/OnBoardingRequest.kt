/*
 * Holds an onboarding payload for Gson, where each @SerializedName fixes the JSON key so property
 * names can differ from the wire format.
 */
package com.ralleren.ivo.data.models.requests

import com.google.gson.annotations.SerializedName

/**
 * Every field is a non-null String, coordinates included, so latitude and longitude must be
 * supplied as text.
 */
data class OnBoardingRequest(
    @SerializedName("AffiliateID")
    val affiliateID: String,
    @SerializedName("ConfirmationNo")
    val confirmationNo: String,
    @SerializedName("DeviceNum")
    val deviceNum: String,
    @SerializedName("ProgramID")
    val programID: String,
    @SerializedName("QRJson")
    val qRJson: String,
    @SerializedName("RiderID")
    val riderID: String,
    @SerializedName("VehNo")
    val vehNo: String,
    @SerializedName("msgkey")
    val msgkey: String,
    @SerializedName("UnknownFaceImageID")
    val UnknownFaceImageID: String,
    @SerializedName("faceimage")
    val faceimage: String,
    @SerializedName("CurrentLat")
    val currentLat: String,
    @SerializedName("CurrentLong")
    val currentLong: String,
    @SerializedName("FaceDirection")
    val faceDirection: String
)
