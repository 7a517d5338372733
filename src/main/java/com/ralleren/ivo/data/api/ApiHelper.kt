/*
 * Gives callers one object for every backend request. Each method is a suspend pass-through that
 * hands its request model to the matching ApiService call and returns the parsed response. It must
 * be called from a coroutine, and any error Retrofit throws reaches the caller unchanged.
 */
package com.ralleren.ivo.data.api

import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.data.models.requests.ActivationStatusRequest
import com.ralleren.ivo.data.models.requests.HandShakeRequest
import com.ralleren.ivo.data.models.requests.OnBoardingRequest
import com.ralleren.ivo.data.models.requests.RegisterRiderRequest
import com.ralleren.ivo.data.models.requests.RiderFaceImageRequest
import com.ralleren.ivo.data.models.requests.RiderFacesIndexBasedRequest
import com.ralleren.ivo.data.models.requests.RiderFacesVehicleBasedRequest
import com.ralleren.ivo.data.models.requests.StatusUpdateRequest

class ApiHelper(private val apiService: ApiService){

    suspend fun activationStatus(activationStatusRequest: ActivationStatusRequest) = apiService.activationStatus(activationStatusRequest)

    suspend fun handShakeRequest(handShakeRequest: HandShakeRequest) = apiService.handShake(handShakeRequest)

    suspend fun ivoStatusUpdate(statusUpdateRequest: StatusUpdateRequest) = apiService.ivoStatusUpdate(statusUpdateRequest)

    /**
     * Only the affiliate ID is sent, and ApiService posts it as a form field rather than a JSON
     * body.
     */
    suspend fun getAffiliates(affiliateID: String) = apiService.affiliates(affiliateID)

    /**
     * The endpoint address is read from sharedPrefManager on every call, so a changed
     * register-face URL is used on the next request without rebuilding Retrofit.
     */
    suspend fun registerRider(registerRiderRequest: RegisterRiderRequest) = apiService.registerRider(MyApplication.getInstance().sharedPrefManager.getRegisterFaceUrl(), registerRiderRequest)

    suspend fun getRideFace(riderFaceImageRequest: RiderFaceImageRequest) = apiService.getRiderFaceImage(riderFaceImageRequest)

    /**
     * Hits the same endpoint path as getRiderFacesIndexBased; only the request and response models
     * differ.
     */
    suspend fun getRiderFacesVehicleBased(riderFacesRequestPerVehicle: RiderFacesVehicleBasedRequest) = apiService.riderFacesVehicleBased(riderFacesRequestPerVehicle)

    suspend fun getRiderFacesIndexBased(riderFacesIndexBasedRequest: RiderFacesIndexBasedRequest) = apiService.riderFacesIndexBased(riderFacesIndexBasedRequest)

    suspend fun autoOnBoarding(onBoardingRequest: OnBoardingRequest) = apiService.autoOnBoarding(onBoardingRequest)
}
