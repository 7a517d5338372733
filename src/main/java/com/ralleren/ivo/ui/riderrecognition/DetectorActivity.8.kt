package com.ralleren.ivo.ui.riderrecognition

import android.graphics.Bitmap
import android.media.ImageReader
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.data.models.requests.OnBoardingRequest
import com.ralleren.ivo.data.models.requests.RegisterRiderRequest
import com.ralleren.ivo.data.models.requests.RiderFacesIndexBasedRequest
import com.ralleren.ivo.data.models.requests.RiderFacesVehicleBasedRequest
import com.ralleren.ivo.data.models.requests.StatusUpdateRequest
import com.ralleren.ivo.data.models.responses.FetchRiderFacesIndexBasedResponse
import com.ralleren.ivo.data.models.responses.FetchRiderFacesVehicleBasedResponse
import com.ralleren.ivo.data.models.responses.OnBoardingResponse
import com.ralleren.ivo.services.GPSTracker
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import com.ralleren.ivo.ui.riderrecognition.viewmodel.DetectorViewModel
import com.ralleren.ivo.utils.Resource
import com.ralleren.ivo.utils.Status
import com.ralleren.ivo.utils.Utils
import es.dmoral.toasty.Toasty

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {
    internal var facesPulledFromBackOffice = false
    private var gpsTracker: GPSTracker? = null
    internal var isOnBoardingInProcess = false
    internal var isRefreshFacesInProgress = false
    internal lateinit var ivFace1: ImageView
    internal lateinit var tvFetchRiderFaces: TextView
    lateinit var viewModel: DetectorViewModel

    /**
     * Sends an onboarding request for a recognized rider together with the current GPS position.
     * It also places the captured face in one of the bottom slots. If building or sending the
     * request throws, the onboarding flag is cleared and the first slot is reset.
     */
    fun onBoardingAPI(
        faceBase64: String,
        qrcJson: String,
        confirmationNo: String,
        riderID: String,
        programId: String,
        riderKey: String,
        unknownFaceId: String,
        faceSide: String
    ) {
        try {
            val request = OnBoardingRequest(
                Utils.AFF_ID,
                confirmationNo,
                Utils.DEVICE_ID,
                programId,
                qrcJson,
                riderID,
                MyApplication.instance.sharedPrefManager.vehicle,
                riderKey,
                unknownFaceId,
                faceBase64,
                gpsTracker!!.latitude1.toString(),
                gpsTracker!!.longitude1.toString(),
                faceSide
            )
            MyApplication.instance.utils.writeLogFile("onBoardingAPI", request.toString())
            Log.d("onBoardingAPI", request.toString())
            // A slot is filled only when a face image was captured. An empty string leaves all
            // slots as they are.
            if (faceBase64.isNotEmpty()) {
                // Runs on the UI thread because slot visibility is both read and changed here.
                runOnUiThread {
                    // Use the first hidden face slot; when all are shown, reuse the first one
                    when {
                        ivFace1.visibility != View.VISIBLE -> {
                                updateBottomFaces(false, ivFace1, riderKey, faceBase64)
                        }
                        ivFace2.visibility != View.VISIBLE -> {
                                updateBottomFaces(false, ivFace2, riderKey, faceBase64)
                        }
                        ivFace3.visibility != View.VISIBLE -> {
                                updateBottomFaces(false, ivFace3, riderKey, faceBase64)
                        }
                        else -> {
                                updateBottomFaces(false, ivFace1, riderKey, faceBase64)
                        }
                    }
                }
            }

            viewModel.autoOnBoardingAPI(request).observe(this, OnBoardingObserver(this))
        } catch (exception: Exception) {
            // Cleared so that a failed call does not leave the onboarding flag stuck.
            isOnBoardingInProcess = false
            updateBottomFaces(true, ivFace1, "", "")
            val exMsg =
                ("[Exception in DetectorActivity:onBoardingApi] [" + exception.localizedMessage + "]").trimIndent()

            runOnUiThread {
                progressBar.visibility = View.GONE
                MyApplication.instance.utils.showToast(this, exMsg, true, "onBoardingAPI")
            }
        }
    }

    /**
     * Reports this device as ONLINE with its position and address. On success it also applies the
     * refresh interval, activation state and app-update settings returned by the server.
     */
    internal fun statusUpdateApi() {
        try {
            val request = StatusUpdateRequest(
                "9.5",
                gpsTracker!!.latitude1.toString(), gpsTracker!!.longitude1.toString(),
                gpsTracker!!.addressLine, Utils.DEVICE_ID, "ONLINE"
            )
            MyApplication.instance.utils.writeLogFile("StatusUpdateAPI", request.toString())

            viewModel.ivoStatusUpdateAPI(request).observe(this) {
                when (it?.status) {

                    Status.SUCCESS -> {
                        progressBar.visibility = View.GONE
                        it.data?.apply {
                            MyApplication.instance.utils.setTripListRefreshTime(
                                tripListRefreshTimeInMins
                            )
                            MyApplication.instance.utils.setActivationRequired(isActivationRequired)

                            updateActivationStatus(responseMessage)

                            // A download starts only when the server marks a newer app as
                            // available and also sends a non-empty link.
                            if (bIsLatestAppAvailableForDownload && !iVOAppDownloadLink.isEmpty()) {
                                downloadNewApp(iVOAppDownloadLink)
                            }

                            MyApplication.instance.utils.writeLogFile(
                                "StatusUpdateAPI",
                                this.toString()
                            )
                        }
                    }

                    Status.ERROR -> {
                        progressBar.visibility = View.GONE
                        MyApplication.instance.utils.writeLogFile(
                            "StatusUpdateAPI",
                            it.message.toString()
                        )
                        Toasty.error(
                            this,
                            "Error in " + "StatusUpdateAPI" + " :" + it.message,
                            Toasty.LENGTH_LONG,
                            true
                        ).show()

                    }

                    Status.LOADING -> {
                        progressBar.visibility = View.VISIBLE
                    }
                }
            }
        } catch (e: Exception) {
            val exMsg =
                ("[Exception in DetectorActivity:statusUpdateApi] [" + e.localizedMessage + "]").trimIndent()
            MyApplication.instance.utils.writeLogFile("StatusUpdateAPI", exMsg)
        }
    }

    /**
     * Registers a rider face image under the rider and program ids of the given recognition.
     */
    internal fun registerRiderFaceApi(riderFace: String, recognition: SimilarityClassifier.Recognition) {
        try {
            val request = RegisterRiderRequest(
                "access_android", "9.5", "true",
                riderFace, MyApplication.instance.utils.appLanguage, recognition.riderId, recognition.programId
            )

            MyApplication.instance.utils.writeLogFile("RegisterRiderFaceAPI", request.toString())

            viewModel.registerRiderFaceApi(request).observe(this) {
                when (it?.status) {
                    Status.SUCCESS -> {
                        progressBar.visibility = View.GONE
                        it.data?.apply {
                            // A responseCode of 0 means the server accepted the face. The server
                            // message is shown either way, as a success or an error toast.
                            if (responseCode == 0) {
                                MyApplication.instance.utils.writeLogFile(
                                    "RegisterRiderFaceAPI",
                                    "$responseMessage\n"
                                )
                                Toasty.success(
                                    this@DetectorActivity, responseMessage,
                                    Toasty.LENGTH_LONG, true
                                ).show()


                            } else {
                                MyApplication.instance.utils.writeLogFile(
                                    "RegisterRiderFaceAPI",
                                    "$responseMessage\n"
                                )
                                Toasty.error(
                                    this@DetectorActivity,
                                    responseMessage,
                                    Toasty.LENGTH_LONG, true
                                ).show()
                            }
                        }
                    }
                    Status.ERROR -> {
                        progressBar.visibility = View.GONE
                        MyApplication.instance.utils.showToast(
                            this@DetectorActivity,
                            it.message.toString(), true, "RegisterRiderFaceAPI"
                        )
                    }
                    Status.LOADING -> {
                        progressBar.visibility = View.VISIBLE
                    }
                }
            }
        } catch (e: Exception) {
            val exMsg = ("[Exception in DetectorActivity:registerRiderFaceApi:] [" + e.localizedMessage + "]").trimIndent()
            MyApplication.instance.utils.writeLogFile("RegisterRiderFaceAPI", exMsg)
        }
    }

    /**
     * Requests all faces for the current vehicle. Utils.appRefreshFirstTime is sent as a string,
     * and the observer sets it to false on any success.
     */
    internal fun fetchRiderFacesVehicleBasedApi() {
        try {
            val request = RiderFacesVehicleBasedRequest(
                Utils.AFF_ID,
                Utils.appRefreshFirstTime.toString(),
                Utils.DEVICE_ID,
                MyApplication.instance.sharedPrefManager.vehicle
            )

            MyApplication.instance.utils.writeLogFile(
                "RiderFacesVehicleBasedAPI",
                request.toString()
            )
            // The fetching label is shown before the call and hidden again only on the failure
            // paths of this request.
            tvFetchRiderFaces.visibility = View.VISIBLE
            viewModel.fetchRiderFacesVehicleBasedApi(request).observe(
                this,
                FetchRiderFacesVehicleBasedObserver(this)
            )
        } catch (e: Exception) {
            // Both flags are marked as done even when the request cannot be sent, so the refresh
            // does not stay marked as in progress.
            facesPulledFromBackOffice = true
            isRefreshFacesInProgress = false
            val exMsg =
                ("[Exception in DetectorActivity:fetchRiderFacesVehicleBasedApi:] [" + e.localizedMessage + "]").trimIndent()
            runOnUiThread {
                progressBar.visibility = View.GONE
                MyApplication.instance.utils.showToast(this, exMsg, true, "RiderFacesVehicleBasedAPI")
            }

        }

    }

    private var facesUpdateFirstTime = true
    /**
     * Requests one page of faces starting at allFacesIndex. The observer calls this again for each
     * following page.
     */
    internal fun fetchRiderFacesIndexBasedApi() {
        try {
            val request = RiderFacesIndexBasedRequest(allFacesIndex.toString())

            MyApplication.instance.utils.writeLogFile("RiderFacesIndexBasedAPI", request.toString())
            // This block runs once per activity instance, because nothing shown sets the flag back
            // to true. Later calls made while paging through faces therefore leave the progress
            // flags as they are.
            if (facesUpdateFirstTime) {
                tvFetchRiderFaces.visibility = View.VISIBLE
                facesUpdateFirstTime = false
                facesPulledFromBackOffice = false
                isRefreshFacesInProgress = true
            }
            viewModel.fetchRiderFacesIndexBasedApi(request)
                .observe(this, FetchRiderFacesIndexBasedObserver(this))

        } catch (e: Exception) {
            facesPulledFromBackOffice = true
            isRefreshFacesInProgress = false
            val exMsg =
                ("[Exception in DetectorActivity:fetchRiderFacesIndexBasedApi:] [" + e.localizedMessage + "]").trimIndent()
            runOnUiThread {
                progressBar.visibility = View.GONE
                tvFetchRiderFaces.visibility = View.GONE
                MyApplication.instance.utils.showToast(this, exMsg, true, "RiderFacesIndexBasedAPI")
            }

        }

    }
    /**
     * The first page is requested from index 1. Each page after that moves this index forward.
     */
    private var allFacesIndex = 1
    private var riderListFromBackOffice = ArrayList<SimilarityClassifier.Recognition>()

    companion object{
        // Reading this before it is assigned throws. getRiderData catches that error and returns
        // null.
        lateinit var detectorActivity : DetectorActivity
    }
    /**
     * Looks up a rider in the back-office list held by the companion instance, not by this
     * instance. All three of riderID, programId and confirmationNo must match, and the first match
     * wins. It returns null when nothing matches or when the lookup throws, for example if the
     * companion instance was never assigned.
     */
    internal fun getRiderData(riderID: String, programId: String, confirmationNo: String): SimilarityClassifier.Recognition? {
        try {
            // Locks the same list instance that is read below, so any writer that locks on it
            // cannot change it while the loop runs.
            synchronized(detectorActivity.riderListFromBackOffice) {
                for (value in detectorActivity.riderListFromBackOffice) {
                    if ((value.riderId == riderID) &&
                        (value.programId == programId) &&
                        (value.confirmationNo == confirmationNo)
                    ) {
                        return value
                    }
                }
            }
        } catch (exception: Exception) {
            val exMsg =
                ("[Exception in DetectorActivity:onBoardingAPI] [" + exception.localizedMessage + "]").trimIndent()
            MyApplication.instance.utils.showToast(this, exMsg, true, "StatusUpdateAPI")
        }
        return null
    }

    /**
     * Handles the vehicle-based face download. Each returned face is stored in SQLite together
     * with the last face id read locally.
     */
    private class FetchRiderFacesVehicleBasedObserver(private val detectorActivity: DetectorActivity) :
        Observer<Resource<FetchRiderFacesVehicleBasedResponse>> {

        override fun onChanged(value: Resource<FetchRiderFacesVehicleBasedResponse>?) {

            when (value?.status) {
                Status.SUCCESS -> {
                    // Cleared on any SUCCESS status, even when responseCode is not 0. The next
                    // vehicle request therefore sends false.
                    Utils.appRefreshFirstTime = false
                    // A SUCCESS status is expected to carry data. A null data throws here.
                    if (value.data!!.responseCode == 0) {
                        detectorActivity.runOnUiThread {
                            detectorActivity.progressBar.visibility = View.GONE
                            MyApplication.instance.sharedPrefManager.saveFaceDataCount(value.data.faceDataCount)
                        }
                        MyApplication.instance.utils.writeLogFile(
                            "RiderFacesVehicleBasedAPI",
                            value.message.toString()
                        )

                        MyApplication.instance.utils.writeLogFile(
                            "RiderFacesVehicleBasedAPI",
                            value.data.toString()
                        )
                        // Entries with an empty faceBase64 are skipped. A face whose bitmap or
                        // insert fails is reported in a toast and does not stop the loop.
                        for (data in value.data.faceSearchInfoList) {
                            if (data.faceBase64.isNotEmpty()) {
                                // The last face id is read for each face inside the loop and
                                // passed into the Recognition built below.
                                val lastFaceID: Int = detectorActivity.readLastFaceId()
                                detectorActivity.readLastFaceId()

                                val frameBitmap: Bitmap? =
                                    MyApplication.instance.utils.getBitmapFromBase64String(data.faceBase64)
                                try {
                                    val rotated = getCroppedBitmap(frameBitmap)

                                    val label = data.faceId.toString()

                                    val result = SimilarityClassifier.Recognition(
                                        label, "", -1f, rotated,
                                        data.faceBase64, data.faceId, data.riderId, data.programId,
                                        data.confirmationNo, data.totalOnBoardedCount, lastFaceID
                                    )

                                    detectorActivity.insertRiderIntoSQLite(result)

                                } catch (exception: Exception) {

                                    val exMsg =
                                        "[Error in DetectorActivity:QRCodeResultFoundObserver:] [" + exception.localizedMessage + "]"
                                    MyApplication.instance.utils.showToast(
                                        detectorActivity,
                                        exMsg,
                                        true,
                                        ""
                                    )
                                }

                            }
                        }

                        // Both flags are set on every outcome of this observer, including errors.
                        // This means a refresh never stays marked as in progress.
                        detectorActivity.facesPulledFromBackOffice = true
                        detectorActivity.isRefreshFacesInProgress = false
                    } else {

                        detectorActivity.runOnUiThread {
                            detectorActivity.progressBar.visibility = View.GONE
                            detectorActivity.tvFetchRiderFaces.visibility = View.GONE
                            MyApplication.instance.utils.showToast(
                                detectorActivity,
                                value.data.responseMessage,
                                true,
                                "RiderFacesVehicleBasedAPI"
                            )
                        }
                        detectorActivity.facesPulledFromBackOffice = true
                        detectorActivity.isRefreshFacesInProgress = false
                    }
                }
                Status.ERROR -> {
                    detectorActivity.facesPulledFromBackOffice = true
                    detectorActivity.runOnUiThread {
                        detectorActivity.progressBar.visibility = View.GONE
                        MyApplication.instance.utils.showToast(
                            detectorActivity,
                            value.message.toString(),
                            true,
                            "RiderFacesVehicleBasedAPI"
                        )
                    }
                    detectorActivity.isRefreshFacesInProgress = false
                }
                Status.LOADING -> {
                    detectorActivity.runOnUiThread {
                        detectorActivity.progressBar.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Handles one page of the index-based face download. It stores the faces on the page and then
     * requests the next page or ends the refresh.
     */
    class FetchRiderFacesIndexBasedObserver(private val detectorActivity: DetectorActivity) :
        Observer<Resource<FetchRiderFacesIndexBasedResponse>> {

        override fun onChanged(value: Resource<FetchRiderFacesIndexBasedResponse>?) {

            when (value?.status) {
                Status.SUCCESS -> {
                    if (value.data!!.responseCode == 0) {
                        // Unlike the LOADING branch, this visibility change is not posted to the
                        // UI thread, so it relies on being called from the main thread.
                        detectorActivity.progressBar.visibility = View.GONE
                        MyApplication.instance.utils.writeLogFile(
                            "RiderFacesIndexBasedAPI",
                            value.message.toString()
                        )

                        MyApplication.instance.utils.writeLogFile(
                            "RiderFacesIndexBasedAPI",
                            value.data.toString()
                        )
                        // The count from this response is saved only after the first refresh has
                        // already happened. Values of -1 or below are never saved.
                        if (!Utils.appRefreshFirstTime) {
                            if (value.data.latestOnboardedFaceCount > -1) {
                                MyApplication.instance.sharedPrefManager.saveFaceDataCount(value.data.latestOnboardedFaceCount)
                            }
                        }
                        // Cleared after the check above, so only the first successful page skips
                        // saving the count.
                        Utils.appRefreshFirstTime = false
                        for (data in value.data.faceSearchInfoList) {
                            if (data.faceBase64.isNotEmpty()) {
                                val frameBitmap: Bitmap? =
                                    MyApplication.instance.utils.getBitmapFromBase64String(data.faceBase64)
                                try {
                                    var rotated = getCroppedBitmap(frameBitmap)

                                    val label = data.faceId.toString()
                                    // Unlike the vehicle-based path, the last argument here is the
                                    // featureVector sent by the server rather than a locally read
                                    // face id.
                                    val result = SimilarityClassifier.Recognition(
                                        label, "", -1f, rotated,
                                        data.faceBase64, data.faceId, data.riderId, data.programId,
                                        data.confirmationNo, data.totalOnBoardedCount, data.featureVector
                                    )

                                    detectorActivity.insertRiderIntoSQLite(result)

                                } catch (exception: Exception) {

                                    val exMsg =
                                        "[Error in DetectorActivity:QRCodeResultFoundObserver:] [" + exception.localizedMessage + "]"
                                    MyApplication.instance.utils.showToast(
                                        detectorActivity,
                                        exMsg,
                                        true,
                                        ""
                                    )
                                }

                            }
                        }

                        MyApplication.instance.utils.writeLogFile(
                            "RiderFacesIndexBasedAPI",
                            value.data.sortedIndex.toString()
                        )


                        // A non-negative index means more faces remain; fetch the next page
                        if (value.data.sortedIndex >= 0) {
                            // Pages forward from the last index the server returned. For example,
                            // sortedIndex 49 makes the next request ask from index 50. Each
                            // successful page triggers the next call, and only a negative
                            // sortedIndex stops the chain.
                            detectorActivity.allFacesIndex = value.data.sortedIndex + 1
                            detectorActivity.fetchRiderFacesIndexBasedApi()
                        } else {
                            detectorActivity.facesPulledFromBackOffice = true
                            detectorActivity.isRefreshFacesInProgress = false

                            // Reached only when sortedIndex is negative, which means no further
                            // pages are left.
                            detectorActivity.tvFetchRiderFaces.visibility = View.GONE
                        }

                    } else {
                        detectorActivity.runOnUiThread {
                            detectorActivity.progressBar.visibility = View.GONE
                            detectorActivity.tvFetchRiderFaces.visibility = View.GONE
                        }


                        MyApplication.instance.utils.showToast(
                            detectorActivity,
                            value.data.responseMessage,
                            true,
                            "RiderFacesIndexBasedAPI"
                        )

                        detectorActivity.facesPulledFromBackOffice = true
                        detectorActivity.isRefreshFacesInProgress = false
                    }
                }
                // Here the in-progress flag is cleared on the UI thread. The vehicle-based
                // observer clears it directly.
                Status.ERROR -> {
                    detectorActivity.facesPulledFromBackOffice = true
                    detectorActivity.runOnUiThread {
                        detectorActivity.isRefreshFacesInProgress = false
                        detectorActivity.progressBar.visibility = View.GONE
                        detectorActivity.tvFetchRiderFaces.visibility = View.GONE

                    }
                    MyApplication.instance.utils.showToast(
                        detectorActivity,
                        value.message.toString(),
                        true,
                        "RiderFacesIndexBasedAPI"
                    )
                }
                Status.LOADING -> {
                    detectorActivity.runOnUiThread {
                        detectorActivity.progressBar.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Handles the onboarding response. A code of 0 announces the server message by speech and
     * shows a confirmation. Any other code, or an error, clears the face slots.
     */
    private class OnBoardingObserver(private val detectorActivity: DetectorActivity) :
        Observer<Resource<OnBoardingResponse>> {

        override fun onChanged(value: Resource<OnBoardingResponse>?) {

            when (value?.status) {
                Status.SUCCESS -> {
                    detectorActivity.progressBar.visibility = View.GONE
                    if (value.data!!.responseCode == 0) {
                        // The onboarding flag stays set until one of these speech callbacks runs.
                        // Both callbacks clear it, refresh the status and show the confirmation.
                        MyApplication.instance.utils.speakText(object : TTSListener {
                            override fun onSpeakingDone() {
                                detectorActivity.runOnUiThread {
                                    detectorActivity.isOnBoardingInProcess = false
                                    detectorActivity.statusUpdateApi()
                                    ConfirmOnBoardingCustomDialog(detectorActivity).show(
                                        value.data!!.responseMessage,
                                        ""
                                    )
                                }

                            }

                            override fun onInitializationDone() {
                                detectorActivity.runOnUiThread {
                                    detectorActivity.isOnBoardingInProcess = false
                                    detectorActivity.statusUpdateApi()
                                    ConfirmOnBoardingCustomDialog(detectorActivity).show(
                                        value.data.responseMessage,
                                        ""
                                    )
                                }
                            }

                        }, value.data!!.responseMessage, 1)

                        detectorActivity.runOnUiThread {
                            ConfirmOnBoardingCustomDialog(detectorActivity).show(
                                value.data.responseMessage,
                                ""
                            )
                        }
                    } else {
                        // A non-zero responseCode clears all three face slots and rebuilds the
                        // views, the same as a transport error.
                        detectorActivity.runOnUiThread {
                            detectorActivity.isOnBoardingInProcess = false
                            MyApplication.instance.utils.showToast(
                                detectorActivity,
                                value.data.responseMessage,
                                true,
                                "OnBoardingAPI"
                            )
                            detectorActivity.updateBottomFaces(
                                true,
                                detectorActivity.ivFace1,
                                "",
                                ""
                            )
                            detectorActivity.updateBottomFaces(
                                true,
                                detectorActivity.ivFace2,
                                "",
                                ""
                            )
                            detectorActivity.updateBottomFaces(
                                true,
                                detectorActivity.ivFace3,
                                "",
                                ""
                            )
                            detectorActivity.initViews()

                        }
                    }
                }
                Status.ERROR -> {
                    detectorActivity.isOnBoardingInProcess = false
                    detectorActivity.runOnUiThread {

                        detectorActivity.progressBar.visibility = View.GONE
                        MyApplication.instance.utils.showToast(
                            detectorActivity,
                            value.message.toString(),
                            true,
                            "OnBoardingAPI"
                        )
                        detectorActivity.updateBottomFaces(true, detectorActivity.ivFace1, "", "")
                        detectorActivity.updateBottomFaces(true, detectorActivity.ivFace2, "", "")
                        detectorActivity.updateBottomFaces(true, detectorActivity.ivFace3, "", "")
                        detectorActivity.initViews()
                    }

                }
                Status.LOADING -> {
                    detectorActivity.runOnUiThread {
                        detectorActivity.progressBar.visibility = View.VISIBLE
                    }
                }
            }
        }
    }


}
