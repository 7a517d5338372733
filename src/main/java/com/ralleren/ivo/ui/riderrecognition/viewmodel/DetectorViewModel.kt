/*
 * Gives the detector screen its back-office calls as LiveData and passes the commands the server
 * pushes on to that screen. Each call builds a new liveData block that starts once it is observed,
 * so every call sends its own request and its observer sees loading, then one outcome. The command
 * handlers log the command, then post their work to the UI thread of the static DetectorActivity
 * instance, which must be set before any command arrives. onSendLogsEmail uses the context given
 * to the constructor to start a send intent with the log files attached.
 */
package com.ralleren.ivo.ui.riderrecognition.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FileWriterITC
import com.ralleren.ivo.data.models.requests.HandShakeRequest
import com.ralleren.ivo.data.models.requests.OnBoardingRequest
import com.ralleren.ivo.data.models.requests.RegisterRiderRequest
import com.ralleren.ivo.data.models.requests.RiderFacesIndexBasedRequest
import com.ralleren.ivo.data.models.requests.RiderFacesVehicleBasedRequest
import com.ralleren.ivo.data.models.requests.StatusUpdateRequest
import com.ralleren.ivo.data.models.responses.AffiliatesResponse
import com.ralleren.ivo.data.models.responses.HandShakeResponse
import com.ralleren.ivo.data.models.responses.OnBoardingResponse
import com.ralleren.ivo.data.models.responses.RegisterRiderResponse
import com.ralleren.ivo.data.models.responses.RiderFacesIndexBasedResponse
import com.ralleren.ivo.data.models.responses.RiderFacesVehicleBasedResponse
import com.ralleren.ivo.data.models.responses.StatusUpdateResponse
import com.ralleren.ivo.data.repository.MainRepository
import com.ralleren.ivo.services.websocket.WebSocketManager
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity
import com.ralleren.ivo.utils.Resource
import com.ralleren.ivo.utils.Utils
import kotlinx.coroutines.Dispatchers

/**
 * Each API call runs the repository on the IO dispatcher and gives LOADING, then SUCCESS with the
 * answer or ERROR with the failure's message. The on* commands come from the WebSocket and from
 * push messages and act on DetectorActivity.detectorActivity on its UI thread.
 */
class DetectorViewModel(private val context: Context, private val mainRepository: MainRepository) : ViewModel() {

    /**
     * Tag passed to the log file writer by every command below.
     */
    private val TAG = "DetectorViewModel"

    /**
     * The block runs on Dispatchers.IO, so the blocking repository call stays off the main thread;
     * emit delivers each value to the observers on the main thread.
     */
    fun handShakeAPI(handShakeRequest: HandShakeRequest): LiveData<Resource<HandShakeResponse>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            emit(Resource.success(mainRepository.handShake(handShakeRequest)))
        } catch (e: Exception) {
            // Catching Exception turns any thrown exception into ERROR; an exception with no
            // message falls back to the fixed text.
            emit(Resource.error(null, e.message ?: "Error Occurred!"))
        }
    }

    fun fetchAffiliates(affiliateID: String): LiveData<Resource<AffiliatesResponse>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            emit(Resource.success(mainRepository.getAffiliates(affiliateID)))
        } catch (e: Exception) {
            emit(Resource.error(null, e.message ?: "Error Occurred!"))
        }
    }

    fun ivoStatusUpdateAPI(statusUpdateRequest: StatusUpdateRequest): LiveData<Resource<StatusUpdateResponse>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            emit(Resource.success(mainRepository.ivoStatusUpdate(statusUpdateRequest)))
        } catch (e: Exception) {
            emit(Resource.error(null, e.message ?: "Error Occurred!"))
        }
    }

    fun autoOnBoardingAPI(onBoardingRequest: OnBoardingRequest): LiveData<Resource<OnBoardingResponse>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            emit(Resource.success(mainRepository.autoOnBoarding(onBoardingRequest)))
        } catch (e: Exception) {
            emit(Resource.error(null, e.message ?: "Error Occurred!"))
        }
    }

    fun registerRiderFaceApi(registerRiderRequest: RegisterRiderRequest): LiveData<Resource<RegisterRiderResponse>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            emit(Resource.success(mainRepository.registerRider(registerRiderRequest)))
        } catch (e: Exception) {
            emit(Resource.error(null, e.message ?: "Error Occurred!"))
        }
    }

    fun fetchRiderFacesVehicleBasedApi(riderFacesVehicleBasedRequest: RiderFacesVehicleBasedRequest): LiveData<Resource<RiderFacesVehicleBasedResponse>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            emit(Resource.success(mainRepository.getRiderFacesVehicleBased(riderFacesVehicleBasedRequest)))
        } catch (e: Exception) {
            emit(Resource.error(null, e.message ?: "Error Occurred!"))
        }
    }

    fun fetchRiderFacesIndexBasedApi(riderFacesIndexBasedRequest: RiderFacesIndexBasedRequest): LiveData<Resource<RiderFacesIndexBasedResponse>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            emit(Resource.success(mainRepository.getRiderFacesIndexBased(riderFacesIndexBasedRequest)))
        } catch (e: Exception) {
            emit(Resource.error(null, e.message ?: "Error Occurred!"))
        }
    }

    // WebSocketManager.init has set the URL and the listener before this is called
    fun connectWebSocket() {
        WebSocketManager.connect()
    }

    /**
     * Passes false with empty ids, where onRemoveRiderFace passes true and the rider's three ids.
     */
    fun onFetchRiderFaces(message: String, log: String) {
        MyApplication.getInstance().utils.writeLogFile(TAG, log)
        // Commands arrive on the WebSocket's or the push service's thread, and refreshTripList
        // changes views, so it goes through runOnUiThread, which runs it at once if already on
        // that thread.
        DetectorActivity.detectorActivity.runOnUiThread {
            DetectorActivity.detectorActivity.refreshTripList(false, "", "", "")
        }
    }

    fun onRemoveRiderFace(riderId: String, programId: String, confirmationNo: String, message: String, log: String) {
        MyApplication.getInstance().utils.writeLogFile(TAG, log)
        // refreshTripList drops the rider matching all three ids, then fetches the faces again
        DetectorActivity.detectorActivity.runOnUiThread {
            DetectorActivity.detectorActivity.refreshTripList(true, riderId, programId, confirmationNo)
        }
    }

    fun onAudioAnnouncement(text: String, log: String) {
        MyApplication.getInstance().utils.writeLogFile(TAG, log)
        DetectorActivity.detectorActivity.runOnUiThread {
            // appLanguage is read when the runnable runs, not when the command arrives.
            DetectorActivity.detectorActivity.messageToSpeak("", text, MyApplication.getInstance().utils.appLanguage)
        }
    }

    fun onResetCache(log: String) {
        MyApplication.getInstance().utils.writeLogFile(TAG, log)
        DetectorActivity.detectorActivity.runOnUiThread {
            // Only the log write happens on the caller's thread; the faces are cleared on the UI
            // thread.
            DetectorActivity.detectorActivity.clearAllFaces()
        }
    }

    /**
     * Mails every log file to the given address through the device's mail app.
     */
    fun onSendLogsEmail(address: String, log: String) {
        // Logged before anything else, so the command is recorded even if attaching or sending
        // fails.
        MyApplication.getInstance().utils.writeLogFile(TAG, log)
        try {
            val uris = ArrayList<Uri>()
            // A null file list leaves uris empty, and the mail is still started with no
            // attachment.
            FileWriterITC.getAllFiles()?.forEach {
                // The authority must match a FileProvider declared in the manifest, and each file
                // must lie under one of its paths. Otherwise getUriForFile throws
                // IllegalArgumentException, which is caught below with the rest.
                uris.add(FileProvider.getUriForFile(context, "ralleren.ivo.apta.provider", it))
            }
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
            intent.putExtra(Intent.EXTRA_SUBJECT, "IVO Logs: " + Utils.DEVICE_ID)
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            // NEW_TASK is needed because the context may not be an Activity; the read grant lets
            // the receiving mail app open the content URIs.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Every failure ends here, including the case where no app handles the intent: it is
            // logged and nothing is sent.
            MyApplication.getInstance().utils.writeLogFile(TAG, "[Exception in DetectorViewModel:onSendLogsEmail] [${e.localizedMessage}]")
        }
    }
}
