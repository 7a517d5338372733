/*
 * Reply listing a user's family affiliates as nested Family records, alongside language, user ID
 * and response details.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

/**
 * All fields except responseMessage map from capitalized JSON keys.
 */
data class AffiliatesResponse(
    @SerializedName("FamilyList")
    val familyList: List<Family>,
    @SerializedName("Language")
    val language: String,
    @SerializedName("ResponseCode")
    val responseCode: Int,
    val responseMessage: String,
    @SerializedName("ResponseType")
    val responseType: String,
    @SerializedName("UserID")
    val userID: Int
) {
    /**
     * No Family field except affiliateName is annotated, so the rest must match their JSON keys
     * exactly.
     */
    data class Family(
        @SerializedName("AffiliateName")
        val affiliateName: String,
        val iAffiliateID: Int,
        val iFamilyOwnerID: Int,
        val isFamilyOwner: Boolean
    )
}
