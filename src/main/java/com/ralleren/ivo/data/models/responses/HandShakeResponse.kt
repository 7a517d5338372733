/*
 * Gson model of one JSON reply: top-level fields for language, response code, activation flag,
 * driver name, update flag and download link, plus a nested Settings object and a list of
 * per-language message groups. Each SerializedName maps the server's key onto a shorter Kotlin
 * property, so bIsLatestAppAvailableForDownload arrives as newVersionAvailable. Messages hold a
 * language code and a list of Msg entries, so a text is found by its language first and then by
 * its ids.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

/**
 * Settings values are read as strings and converted where they are applied, so the server may send
 * them as JSON strings or numbers. responseMessage has no SerializedName and is matched by its own
 * field name.
 */
data class HandShakeResponse(
    @SerializedName("Language")
    val language: String,
    @SerializedName("ResponseCode")
    val responseCode: Int,
    val responseMessage: String,
    @SerializedName("IsActivationRequired")
    val isActivationRequired: Boolean,
    @SerializedName("DriverName")
    val driverName: String,
    @SerializedName("bIsLatestAppAvailableForDownload")
    val newVersionAvailable: Boolean,
    @SerializedName("IVOAppDownloadLink")
    val ivoAppDownloadLink: String,
    @SerializedName("Settings")
    val settings: Settings,
    @SerializedName("Messages")
    val messages: List<Messages>
) {
    /**
     * The object under the Settings key; property names shorten the keys, so IVOFCMKey becomes
     * ivofcmkey and SDHSAPIURL becomes sdhsapiurl.
     */
    data class Settings(
        @SerializedName("SDLogsPassword")
        val sdLogsPassword: String,
        @SerializedName("IVOPassword")
        val ivoPassword: String,
        @SerializedName("IVOFCMKey")
        val ivofcmkey: String,
        @SerializedName("IVOModeOfOperation")
        val ivoModeOfOperation: String,
        @SerializedName("FaceConfidenceLevel")
        val faceConfidenceLevel: String,
        @SerializedName("IVODisableFaceDataSync")
        val ivoDisableFaceDataSync: String,
        @SerializedName("SDHSAPIURL")
        val sdhsapiurl: String,
        @SerializedName("IVOTripListRefreshTimeInMins")
        val ivoTripListRefreshTimeInMins: String,
        @SerializedName("IVOAppStatusUpdateTimer")
        val ivoAppStatusUpdateTimer: String,
        @SerializedName("IVOReAttemptQRCScanTimer")
        val ivoReAttemptQRCScanTimer: String,
        @SerializedName("IVORemoveUnknownFaceTimer")
        val ivoRemoveUnknownFaceTimer: String,
        @SerializedName("IVORetryKnownRiderAOBTimer")
        val ivoRetryKnownRiderAOBTimer: String
    )

    /**
     * The verbal messages of one language.
     */
    data class Messages(
        @SerializedName("Lang")
        val lang: String,
        @SerializedName("Msg")
        val msg: List<Msg>
    )

    /**
     * One entry of a Messages list: the Message text, with the AppID and MsgID strings sent beside
     * it.
     */
    data class Msg(
        @SerializedName("AppID")
        val appID: String,
        @SerializedName("MsgID")
        val msgID: String,
        @SerializedName("Message")
        val message: String
    )
}
