/*
 * Thin suspend layer over ApiHelper. Each method passes its request object unchanged to one
 * ApiHelper call and returns that call's result. The class holds no state and adds no caching,
 * retries or error handling, so any exception thrown by ApiHelper reaches the calling coroutine.
 * Calls must come from a coroutine or another suspend function.
 */
package com.ralleren.ivo.data.repository

import com.ralleren.ivo.data.api.ApiHelper
import com.ralleren.ivo.data.models.requests.ActivationStatusRequest
import com.ralleren.ivo.data.models.requests.HandShakeRequest
import com.ralleren.ivo.data.models.requests.OnBoardingRequest
import com.ralleren.ivo.data.models.requests.RegisterRiderRequest
import com.ralleren.ivo.data.models.requests.RiderFaceImageRequest
import com.ralleren.ivo.data.models.requests.RiderFacesIndexBasedRequest
import com.ralleren.ivo.data.models.requests.RiderFacesVehicleBasedRequest
import com.ralleren.ivo.data.models.requests.StatusUpdateRequest
import com.ralleren.ivo.data.models.responses.AffiliatesResponse
import com.ralleren.ivo.data.models.responses.RegisterRiderResponse
import com.ralleren.ivo.data.models.responses.RiderFaceImageResponse
import com.ralleren.ivo.data.models.responses.RiderFacesIndexBasedResponse
import com.ralleren.ivo.data.models.responses.StatusUpdateResponse

class MainRepository(private val apiHelper: ApiHelper) {
    /**
     * No return type is declared here, so it is inferred from ApiHelper.activationStatus, and a
     * change to that signature silently changes this one.
     */
    suspend fun deviceActivation(activationStatusRequest: ActivationStatusRequest) =
        apiHelper.activationStatus(activationStatusRequest)

    suspend fun handShake(handShakeRequest: HandShakeRequest) =
        apiHelper.handShakeRequest(handShakeRequest)

    /**
     * Methods with a declared return type fail to compile if ApiHelper's return type no longer
     * matches, rather than passing the new type on.
     */
    suspend fun ivoStatusUpdate(statusUpdateRequest: StatusUpdateRequest):StatusUpdateResponse =
        apiHelper.ivoStatusUpdate(statusUpdateRequest)

    suspend fun getAffiliates(affiliateID:String):AffiliatesResponse =
        apiHelper.getAffiliates(affiliateID)

    suspend fun registerRider(registerRiderRequest: RegisterRiderRequest) :RegisterRiderResponse=
        apiHelper.registerRider(registerRiderRequest)

    /**
     * Delegates to ApiHelper.getRideFace; the two names differ, so search for both when tracing
     * this call.
     */
    suspend fun getRiderFace(riderFaceImageRequest: RiderFaceImageRequest):RiderFaceImageResponse =
        apiHelper.getRideFace(riderFaceImageRequest)

    /**
     * The result type is inferred from ApiHelper, as in deviceActivation, handShake and
     * autoOnBoarding.
     */
    suspend fun getRiderFacesVehicleBased(riderFacesRequestPerVehicle: RiderFacesVehicleBasedRequest)=
        apiHelper.getRiderFacesVehicleBased(riderFacesRequestPerVehicle)

    suspend fun getRiderFacesIndexBased(riderFacesIndexBasedRequest: RiderFacesIndexBasedRequest):RiderFacesIndexBasedResponse =
        apiHelper.getRiderFacesIndexBased(riderFacesIndexBasedRequest)

    suspend fun autoOnBoarding(onBoardingRequest: OnBoardingRequest) = apiHelper.autoOnBoarding(onBoardingRequest)
}
