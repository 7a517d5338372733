/*
 * Request body reporting the app version, device number, status and current location, with every
 * value sent as a string.
 */
package com.ralleren.ivo.data.models.requests

import com.google.gson.annotations.SerializedName

/**
 * Gson writes each field under its capitalized SerializedName key rather than its Kotlin name.
 */
data class StatusUpdateRequest(

    @SerializedName("AppVersion")
    val appVersion: String,

    @SerializedName("CurrentLat")
    val currentLat: String,

    @SerializedName("CurrentLong")
    val currentLong: String,

    @SerializedName("CurrentLoc")
    val currentLoc: String,

    @SerializedName("DeviceNum")
    val deviceNum: String,

    @SerializedName("Status")
    val status: String

)
