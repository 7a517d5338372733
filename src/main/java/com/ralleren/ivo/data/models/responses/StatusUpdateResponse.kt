/*
 * Gson model of the server's reply to a status update, carrying the app download link, activation
 * flag, language and trip list refresh interval.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

data class StatusUpdateResponse(
    val bIsLatestAppAvailableForDownload:Boolean,
    @SerializedName("IVOAppDownloadLink")
    val iVOAppDownloadLink:String,
    @SerializedName("IsActivationRequired")
    val isActivationRequired: Boolean,
    @SerializedName("Language")
    val language:String,
    @SerializedName("ResponseCode")
    val responseCode: Int,
    val responseMessage:String,
    @SerializedName("ResponseType")
    val responseType: String,
    @SerializedName("TripListRefreshTimeInMins")
    val tripListRefreshTimeInMins:Int,
    @SerializedName("UserID")
    val userID: Int,
)
