/*
 * Declares the endpoints the app posts to, and Retrofit generates the implementation. Each request
 * model is serialized to a JSON body by the Gson converter set up in RetrofitBuilder, and the
 * reply is parsed into the declared response type. Relative paths resolve against the base URL,
 * but two calls take their address from elsewhere.
 */
package com.ralleren.ivo.data.api

import com.ralleren.ivo.data.models.requests.ActivationStatusRequest
import com.ralleren.ivo.data.models.requests.HandShakeRequest
import com.ralleren.ivo.data.models.requests.OnBoardingRequest
import com.ralleren.ivo.data.models.requests.RegisterRiderRequest
import com.ralleren.ivo.data.models.requests.RiderFaceImageRequest
import com.ralleren.ivo.data.models.requests.RiderFacesIndexBasedRequest
import com.ralleren.ivo.data.models.requests.RiderFacesVehicleBasedRequest
import com.ralleren.ivo.data.models.requests.StatusUpdateRequest
import com.ralleren.ivo.data.models.responses.ActivationStatusResponse
import com.ralleren.ivo.data.models.responses.AffiliatesResponse
import com.ralleren.ivo.data.models.responses.HandShakeResponse
import com.ralleren.ivo.data.models.responses.OnBoardingResponse
import com.ralleren.ivo.data.models.responses.RegisterRiderResponse
import com.ralleren.ivo.data.models.responses.RiderFaceImageResponse
import com.ralleren.ivo.data.models.responses.RiderFacesIndexBasedResponse
import com.ralleren.ivo.data.models.responses.RiderFacesVehicleBasedResponse
import com.ralleren.ivo.data.models.responses.StatusUpdateResponse

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {

    @POST("IVO/IVOGetDeviceActivationStatus")
    suspend fun activationStatus(@Body activationStatusRequest: ActivationStatusRequest): ActivationStatusResponse

    @POST("IVO/IVOHandShake")
    suspend fun handShake(@Body handShakeRequest: HandShakeRequest): HandShakeResponse

    @POST("IVO/IVOStatusUpdate")
    suspend fun ivoStatusUpdate(@Body statusUpdateRequest: StatusUpdateRequest): StatusUpdateResponse

    @FormUrlEncoded
    @POST("Common/SDGetAllFamilies")
    suspend fun affiliates(@Field("AffiliateId") affiliateID: String): AffiliatesResponse

    @POST
    suspend fun registerRider(@Url url: String, @Body registerRiderRequest: RegisterRiderRequest): RegisterRiderResponse

    /**
     * An absolute URL here bypasses the base URL, so this call goes to its own host whatever
     * RetrofitBuilder is configured with.
     */
    @POST("http://faces.example/api/account/GetRiderFaceImage")
    suspend fun getRiderFaceImage(@Body riderFaceImageRequest: RiderFaceImageRequest): RiderFaceImageResponse

    @POST("IVO/IVOFetchRiderFaces")
    suspend fun riderFacesVehicleBased(@Body riderFacesVehicleBasedRequest: RiderFacesVehicleBasedRequest): RiderFacesVehicleBasedResponse

    /**
     * Uses the same path as riderFacesVehicleBased; only the body and response models differ.
     */
    @POST("IVO/IVOFetchRiderFaces")
    suspend fun riderFacesIndexBased(@Body riderFacesIndexBasedRequest: RiderFacesIndexBasedRequest): RiderFacesIndexBasedResponse

    @POST("IVO/IVOAOB")
    suspend fun autoOnBoarding(@Body onBoardingRequest: OnBoardingRequest): OnBoardingResponse
}
