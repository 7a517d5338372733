/*
 * Describes a vehicle-based rider-faces request, with each property written under its annotated
 * key, such as VehNo.
 */
package com.ralleren.ivo.data.models.requests

import com.google.gson.annotations.SerializedName

data class RiderFacesVehicleBasedRequest(
    @SerializedName("AffiliateID")
    val affiliateID: String,
    @SerializedName("AppRefreshFirstTime")
    val appRefreshFirstTime: String,
    @SerializedName("DeviceNum")
    val deviceNum: String,
    @SerializedName("VehNo")
    val vehNo: String
)
