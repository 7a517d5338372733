/*
 * Wraps a single face index, sent as a string under faceindex.
 */
package com.ralleren.ivo.data.models.requests

import com.google.gson.annotations.SerializedName

data class RiderFacesIndexBasedRequest(
    @SerializedName("faceindex")
    val faceindex: String
)
