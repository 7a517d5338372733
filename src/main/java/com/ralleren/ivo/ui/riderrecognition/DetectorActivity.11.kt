package com.ralleren.ivo.ui.riderrecognition

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.media.ImageReader
import android.os.Build
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.UnRecognizedRider
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.riderrecognition.customview.OverlayView
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier.Recognition
import com.ralleren.ivo.utils.Utils
import es.dmoral.toasty.Toasty
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    var addPending = false
    private var allowPushMessageTimerTask: TimerTask? = null
    var isRefreshFacesInProgress = false
    var isRegisterNewFace = false
    private var settingsDialog: Dialog? = null
    private var tracker: MultiBoxTracker? = null
    private lateinit var trackingOverlay: OverlayView
    private var allowPushUpdates = true
    private val allowPushMessageTimer = Timer()
    private var unRecognizeTimeList = ConcurrentHashMap<Int, String>()
    private var riderListFromBackOffice = ArrayList<Recognition>()
    private var recognizedRiderList = ConcurrentHashMap<Int, Recognition>()
    private var unknownRecognizedList = ConcurrentHashMap<Int, Recognition>()
    private var messageToSpeak = ""
    val croppedFaces = ArrayList<Recognition>()

    private fun deleteUnknownRider() {
        for ((key, value) in MultiBoxTracker.unRecognizedRiders) {
            try {
                if (MultiBoxTracker.unRecognizedRiders.isNotEmpty()) {
                    if (MyApplication.getInstance().utils.calculateDateTimeDifference(
                            value.recognitionTime,
                            true
                        ) >= 0
                    ) {
                        // trackingID must parse as an Int. A NumberFormatException is logged and
                        // skips only this entry.
                        deleteSpokenMessage(value.trackingID)
                        unknownRecognizedList.remove(value.trackingID.toInt())
                        MultiBoxTracker.unRecognizedRiders.remove(key)
                    }
                }
            } catch (e: java.lang.Exception) {
                MyApplication.getInstance().utils.writeLogFile(
                    "DetectorActivity",
                    "Exception in DetectorActivity:deleteUnknownRider: " + e.localizedMessage
                )
            }
        }
    }

    private fun findNearestUnknown(
        trackingID: String,
        embeddingVideo: FloatArray,
        faceDirection: FaceDirection
    ): Recognition {
        var nearest: Recognition
        var centerBitmap = Bitmap.createBitmap(
            112,
            112,
            Bitmap.Config.ARGB_8888
        )
        val unRecognizedRider = UnRecognizedRider(
            0,
            "-1",
            "F",
            "0",
            "0",
            "0",
            "",
            "",
            centerBitmap,
            Array(
                1
            ) { FloatArray(1) },
            1f,
            MyApplication.getInstance().utils.currentDataTime(0),
            false
        )
        nearest = Recognition(
            unRecognizedRider.riderId,
            "",
            "",
            unRecognizedRider.distance,
            RectF()
        )
        // If nothing matches, the caller gets this placeholder with distance 1f, which still
        // carries the probe embedding.
        nearest.extra = arrayOf(embeddingVideo)

        for ((key, value) in MultiBoxTracker.unRecognizedRiders) {
            try {
                if (MultiBoxTracker.unRecognizedRiders.isNotEmpty()) {
                    // An entry whose time difference is zero or more counts as expired. It is
                    // dropped from both maps, and its spoken message is removed, before any
                    // comparison.
                    if (MyApplication.getInstance().utils.calculateDateTimeDifference(
                            value.recognitionTime,
                            true
                        ) >= 0
                    ) {
                        deleteSpokenMessage(value.trackingID)
                        unknownRecognizedList.remove(value.trackingID.toInt())
                        MultiBoxTracker.unRecognizedRiders.remove(key)
                        continue
                    }
                }
                // The first element of extra is the stored embedding. An entry whose extra is not
                // an array throws, and that exception is caught and logged for this entry only, so
                // the scan goes on.
                val kumet = value.extra as Array<FloatArray?>
                val knownFace: FloatArray? = kumet[0]
                if (knownFace != null) {
                    // Euclidean distance between the two embeddings
                    var distance = 0f
                    // The loop runs over the probe's length, so each stored embedding must be at
                    // least as long as embeddingVideo. For example, [1,2] against [4,6] gives
                    // differences 3 and 4, and a distance of 5.
                    for (i in embeddingVideo.indices) {
                        val diff = embeddingVideo[i] - knownFace[i]
                        distance += diff * diff
                    }
                    distance = Math.sqrt(distance.toDouble()).toFloat()
                    // A face matches if it is within the confidence threshold or if it is the same
                    // tracked box, even when it is farther away.
                    if (distance <= MyApplication.getInstance().utils.fACE_CONFIDENCE_LEVEL || trackingID == value.trackingID) {
                        // The stored distance is reset to the threshold, so any new distance below
                        // the threshold replaces the record for the same track.
                        if (trackingID == value.trackingID) {
                            // Same tracked face: reset the stored distance to the confidence threshold
                            value.distance = MyApplication.getInstance().utils.fACE_CONFIDENCE_LEVEL.toFloat()
                        }
                        value.trackingID = trackingID
                        // Only a closer distance overwrites nearest, so after the loop nearest
                        // holds the closest match seen.
                        if (distance < value.distance) {
                            value.distance = distance
                            nearest = Recognition(
                                value.riderId,
                                if (value.riderName.isEmpty()) "Unknown " + value.uniqueID else value.riderName,
                                MyApplication.getInstance().utils.convertBitmapToBase64(value.faceBitmap),
                                value.distance,
                                RectF()
                            )
                            nearest.trackingId = trackingID
                            nearest.extra = value.extra
                            nearest.programId = value.programId
                            nearest.unknownFaceId = value.uniqueID.toString()
                            nearest.recognizedSide = value.recognizedSide
                            nearest.confirmationNo = value.confirmationNo
                            nearest.distance = value.distance
                            // This second assignment wins, so recognizedSide is the first letter
                            // of the current face direction, not the stored side.
                            nearest.recognizedSide =
                                faceDirection.toString().substring(0, 1)
                            // A name starting with "Unknown" is drawn red and any other non-empty
                            // name green. An empty name keeps the default color.
                            if (value.riderName.startsWith("Unknown")) {
                                nearest.color = Color.RED
                            } else if (value.riderName.isNotEmpty()) {
                                nearest.color = Color.GREEN
                            }
                            // The updated distance and trackingID are written back under the same
                            // uniqueID key, so later frames compare against them.
                            MultiBoxTracker.unRecognizedRiders[value.uniqueID.toString()] = value
                            MyApplication.getInstance().utils.writeLogFile(
                                "UnknownRecognizedRider",
                                nearest.toString()
                            )
                        }
                    } else {
                        MyApplication.getInstance().utils.writeLogFile(
                            "UnknownUnRecognizedRider",
                            nearest.toString()
                        )
                    }
                } else {
                    // A stored entry with a null embedding ends the search and returns whatever
                    // nearest holds so far.
                    return nearest
                }
            } catch (e: java.lang.Exception) {
                MyApplication.getInstance().utils.writeLogFile(
                    "DetectorActivity",
                    "Exception in DetectorActivity:findNearestUnknown: " + e.localizedMessage
                )
            }
        }
        return nearest
    }


    fun updateResults(mappedRecognitions: ArrayList<Recognition>) {
        try {
            // The next frame is requested first so the camera keeps delivering frames even if
            // tracking throws. The catch block requests it again for the same reason.
            readyForNextImage()
            tracker!!.trackResults(mappedRecognitions)
            trackingOverlay.postInvalidate()
            if (mappedRecognitions.isNotEmpty()) {
                val rider = mappedRecognitions[0]
                if (rider.straightFaceBitmap != null && rider.extra != null) {
                    addPending = false
                }
                // isRegisterNewFace is one-shot. It is cleared before the dialog opens, so only
                // one dialog is shown per request.
                if (rider.extra != null && isRegisterNewFace) {
                    isRegisterNewFace = false
                    showAddFaceDialog(rider)
                }
            }
        } catch (e: Exception) {
            readyForNextImage()
            val error = "Exception in DetectorActivity:updateResults: " + e.localizedMessage
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", error)
        }
    }

    fun clearAllFaces() {
        try {
            riderListFromBackOffice.clear()
            MultiBoxTracker.recognizedRiders.clear()
            MultiBoxTracker.unRecognizedRiders.clear()
            recognizedRiderList.clear()
            unknownRecognizedList.clear()
            unRecognizeTimeList.clear()
            // Redrawing with croppedFaces refreshes the overlay after every cache has been
            // emptied.
            updateResults(croppedFaces)
            messageToSpeak(
                "",
                "Cache Reset successful",
                MyApplication.getInstance().utils.appLanguage
            )
            // The toast is launched on the main dispatcher so it shows whatever thread calls
            // clearAllFaces.
            CoroutineScope(Dispatchers.Main).launch {
                Toasty.info(
                    this@DetectorActivity,
                    "Cache Reset successful.!",
                    Toast.LENGTH_LONG
                ).show()
            }
            settingsDialog?.let {
                if (settingsDialog?.isShowing!!)
                    settingsDialog?.dismiss()
            }
            triggerRebirth()
        } catch (e: java.lang.Exception) {
            val error = "[Exception in DetectorActivity:clearAllFaces] [" + e.localizedMessage + "]"
            Toasty.error(this, error.trimIndent(), Toast.LENGTH_LONG, true).show()
        }
    }

    private fun triggerRebirth() {
        val intent = Intent(this, DetectorActivity::class.java)
        // CLEAR_TASK with NEW_TASK finishes every activity in the task and starts a fresh
        // DetectorActivity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    fun refreshTripList(
        deleteRider: Boolean,
        riderId: String,
        programId: String,
        confirmationNo: String
    ) {
        try {
            // This is a debounce. Each call cancels the pending reset and schedules a new one, so
            // allowPushUpdates turns true again only 3000 ms after the last call. Calls made
            // meanwhile do nothing.
            allowPushMessageTimerTask?.apply {
                cancel()
                // purge drops the cancelled task from the timer queue so repeated calls do not
                // pile up.
                allowPushMessageTimer.purge()
            }
            allowPushMessageTimerTask = object : TimerTask() {
                override fun run() {
                    allowPushUpdates = true
                }
            }
            allowPushMessageTimer.schedule(allowPushMessageTimerTask, (1000 * 3).toLong())
            if (allowPushUpdates) {
                allowPushUpdates = false
                if (deleteRider) {
                    // The loop iterates over a copy because matching riders are removed from
                    // riderListFromBackOffice inside it.
                    for (riders in ArrayList(riderListFromBackOffice)) {
                        // A rider is removed only when riderId, programId and confirmationNo all
                        // match. The null check comes first so equals is never called on a null
                        // programId.
                        if (riders.programId != null && riders.riderId.equals(riderId) && riders.programId.equals(programId) && riders.confirmationNo.equals(confirmationNo)) {
                            MyApplication.getInstance().utils.writeLogFile(
                                "RiderRecords",
                                "Rider removed:" + riders.riderData()
                            )
                            recognizedRiderList.remove(riders.trackingId.toInt())
                            unknownRecognizedList.remove(riders.trackingId.toInt())
                            riderListFromBackOffice.remove(riders)
                            updateResults(croppedFaces)
                        }
                    }

                }
                if (!isRefreshFacesInProgress) {
                    sortRiderList()
                    // The flag blocks a second fetch from starting while one is still running.
                    isRefreshFacesInProgress = true
                    Utils.setAppRefreshFirstTime(true)
                    fetchRidersFacesScheduler()
                }
            }
        } catch (e: Exception) {
            val error = "[Exception in DetectorActivity:refreshTripList] [" + e.localizedMessage + "]"
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", error.trimIndent())
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 100 is the same request code passed to requestPermission below.
        if (requestCode == 100) {
            try {
                if (grantResults.isNotEmpty()) {
                    // The results are read by position in this order: fine location, coarse
                    // location, camera, phone state, storage. Fewer than five results throws, and
                    // the catch block turns that into a toast.
                    val FineLocation = grantResults[0] == PackageManager.PERMISSION_GRANTED
                    val CoarseLocation = grantResults[1] == PackageManager.PERMISSION_GRANTED
                    val camera = grantResults[2] == PackageManager.PERMISSION_GRANTED
                    val READ_PHONE_STATE = grantResults[3] == PackageManager.PERMISSION_GRANTED
                    val WRITE_EXTERNAL_STORAGE =
                        grantResults[4] == PackageManager.PERMISSION_GRANTED
                    // Location passes if either fine or coarse is granted. Camera, phone state and
                    // storage are all required.
                    if (!FineLocation && !CoarseLocation || !camera || !READ_PHONE_STATE || !WRITE_EXTERNAL_STORAGE) {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "Permission Denied, Please allow all permissions.",
                            Snackbar.LENGTH_LONG
                        ).show()
                        if (Build.VERSION.SDK_INT >= 23) {
                            // The request is repeated only while the system still allows a
                            // rationale for at least one permission. Otherwise nothing more is
                            // done here.
                            if (shouldShowRequestPermissionRationale(
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) ||
                                shouldShowRequestPermissionRationale(
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                ) ||
                                shouldShowRequestPermissionRationale(
                                    Manifest.permission.CAMERA
                                ) ||
                                shouldShowRequestPermissionRationale(
                                    Manifest.permission.READ_PHONE_STATE
                                ) ||
                                shouldShowRequestPermissionRationale(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )
                            ) {
                                MyApplication.getInstance().utils.requestPermission(
                                    this,
                                    100
                                )
                            }
                        }
                    } else {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "All permissions granted..!",
                            Snackbar.LENGTH_LONG
                        ).show()
                        basicInitialization()
                    }
                }
            } catch (e: java.lang.Exception) {
                MyApplication.getInstance().utils.showToast(
                    this,
                    "Exception in DetectorActivity:onRequestPermissionsResult: " + e.localizedMessage,
                    true,
                    "DetectorActivity"
                )
            }
        }
    }

    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var detectorActivity: DetectorActivity
    }
}
