/*
 * Body of the handshake call. Gson writes each property under its SerializedName key, so renaming
 * a Kotlin property leaves the JSON unchanged. Every field, coordinates included, is a non-null
 * String, so callers must pass values as text.
 */
package com.ralleren.ivo.data.models.requests

import com.google.gson.annotations.SerializedName

data class HandShakeRequest(
    @SerializedName("AffiliateID")
    val affiliateID: String,
    @SerializedName("AppVersion")
    val appVersion: String,
    @SerializedName("CurrentLat")
    val currentLat: String,
    @SerializedName("CurrentLoc")
    val currentLoc: String,
    @SerializedName("CurrentLong")
    val currentLong: String,
    @SerializedName("Description")
    val description: String,
    @SerializedName("DeviceNum")
    val deviceNum: String,
    @SerializedName("Model")
    val model: String,
    @SerializedName("PMRegistrationKey")
    val pMRegistrationKey: String,
    @SerializedName("VehNo")
    val vehNo: String
)
