/*
 * Carries the device number, sent under the DeviceNum key, to the activation-status call.
 */
package com.ralleren.ivo.data.models.requests

import com.google.gson.annotations.SerializedName

data class ActivationStatusRequest(
    @SerializedName("DeviceNum")
    val deviceNum: String
)
