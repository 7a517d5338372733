/*
 * Holds a rider-faces reply as Gson-mapped data. The top level carries the response status, user,
 * language and refresh interval, and nests two lists: trips with their rider's face images, and a
 * flat face search list. Gson fills each property from the JSON key named in its @SerializedName,
 * so a property can be renamed freely, but changing a key string breaks the mapping.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

/**
 * responseMessage has no annotation, so Gson matches it by its own property name
 * "responseMessage", unlike the capitalised keys around it. faceDataCount is read as sent and is
 * not computed from the size of either list.
 */
data class RiderFacesVehicleBasedResponse(

    @SerializedName("TripListRefreshTimeInMins")
    val tripListRefreshTimeInMints: Int,
    @SerializedName("Language")
    val language: String,
    @SerializedName("ResponseCode")
    val responseCode: Int,
    val responseMessage: String,
    @SerializedName("ResponseType")
    val responseType: String,
    @SerializedName("RiderFaces")
    val riderFaces: List<RiderFace>,
    @SerializedName("UserID")
    val userID: Int,
    @SerializedName("FaceDataCount")
    val faceDataCount: Int,
    @SerializedName("FaceSearchInfoList")
    val faceSearchInfoList: List<FaceSearchInfo>
) {
    /**
     * The PU and DO groups each hold an address, latitude, longitude and date-time, all kept as
     * strings, while Fare is a Float. The five face images are strings keyed by pose; for example,
     * the JSON key "FaceImage_Left" fills leftFaceBase64.
     */
    data class RiderFace(
        @SerializedName("PUDateTime")
        val PUDateTime: String,
        @SerializedName("PUAddress")
        val PUAddress: String,
        @SerializedName("PULat")
        val PULat: String,
        @SerializedName("PULng")
        val PULng: String,
        @SerializedName("DOAddress")
        val DOAddress: String,
        @SerializedName("DOLat")
        val DOLat: String,
        @SerializedName("DOLng")
        val DOLng: String,
        @SerializedName("DODateTime")
        val DODateTime: String,
        @SerializedName("Fare")
        val Fare: Float,
        @SerializedName("PaymentMethod")
        val PaymentMethod: String,
        @SerializedName("FaceImage")
        val straightFaceBase64: String,
        @SerializedName("FaceImage_Left")
        val leftFaceBase64: String,
        @SerializedName("FaceImage_Right")
        val rightFaceBase64: String,
        @SerializedName("FaceImage_Up")
        val upFaceBase64: String,
        @SerializedName("FaceImage_Down")
        val downFaceBase64: String,
        @SerializedName("RiderName")
        val riderName: String,
        @SerializedName("ProgramID")
        val programID: Int,
        @SerializedName("RiderID")
        val riderID: String,
        @SerializedName("ConfirmationNo")
        val confirmationNo: String,
        @SerializedName("IsOnBoardedTrip")
        val isOnBoardedTrip: Boolean,
        @SerializedName("Lang")
        val riderLang: String
    )

    /**
     * One face of the face search list; its fields are those the face download reads.
     */
    data class FaceSearchInfo(
        @SerializedName("FaceBase64")
        val faceBase64: String,
        @SerializedName("FaceID")
        val faceId: Int,
        @SerializedName("RiderID")
        val riderId: String,
        @SerializedName("ProgramID")
        val programId: Int,
        @SerializedName("ConfirmationNo")
        val confirmationNo: String,
        @SerializedName("TotalOnBoardedCount")
        val totalOnBoardedCount: Int
    )
}
