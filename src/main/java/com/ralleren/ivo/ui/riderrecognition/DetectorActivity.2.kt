package com.ralleren.ivo.ui.riderrecognition

import android.annotation.SuppressLint
import android.media.ImageReader
import android.os.Bundle
import android.os.StrictMode
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.MyExceptionHandler
import com.ralleren.ivo.classes.IVOMessageToSpeak
import com.ralleren.ivo.data.api.ApiHelper
import com.ralleren.ivo.data.api.RetrofitBuilder
import com.ralleren.ivo.services.GPSTracker
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.riderrecognition.viewmodel.DetectorViewModel
import com.ralleren.ivo.ui.riderrecognition.viewmodel.DetectorViewModelFactory
import com.ralleren.ivo.utils.Utils
import ralleren.ivo.R
import java.util.Locale

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    lateinit var viewModel: DetectorViewModel
    private lateinit var viewModelFactory: DetectorViewModelFactory
    
    private var gpsTracker: GPSTracker? = null
    private lateinit var etEyeValue: EditText
    private lateinit var etHeadValue: EditText
    private lateinit var tvStatus: TextView
    lateinit var ivFace1: ImageView
    lateinit var ivFace2: ImageView
    lateinit var ivFace3: ImageView
    private lateinit var headValue: String
    private lateinit var eyeValue: String
    private lateinit var llEyeAdjustment: LinearLayout
    private lateinit var llHeadAdjustment: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var tvFetchRiderFaces: TextView
    private var graphicOverlayQRC: GraphicOverlay? = null
    private lateinit var videoStreamFaceDetector: FaceDetector
    private lateinit var staticImageFaceDetector: FaceDetector
    private lateinit var textToSpeech: TextToSpeech
    private var isAppOnFront = true

    override fun onResume() {
        super.onResume()
        // isAppOnFront starts true, so the first resume after creation skips this block. It runs
        // only on a resume where the flag has been set to false, and it restarts the status and
        // face-fetch schedulers.
        if (!isAppOnFront) {
            // Check the spoken message list for entries to remove.
            checkSpokenMessageToRemove()

            // Start the status update scheduler.
            ivoStatusUpdateScheduler(10L)

            // Get all rider faces from the server.
            fetchRidersFacesScheduler()
        }
        // Set after the check so later resumes skip the restart until the flag is cleared again.
        isAppOnFront = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Any exception during setup is shown as a toast, and the remaining steps of onCreate are
        // skipped.
        try {
            super.onCreate(savedInstanceState)
            // The companion reference always points at the latest created instance. It is set
            // first so it is available even if later setup throws.
            detectorActivity = this
            // This replaces the handler for every thread in the process, not just this activity.
            Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this))

            // Network calls on this thread are only logged, never blocked.
            val policy = StrictMode.ThreadPolicy.Builder().detectNetwork()
                .penaltyLog().build()
            StrictMode.setThreadPolicy(policy)

            //region: Widgets
            val rlAddRider = findViewById<RelativeLayout>(R.id.rl_add_rider)
            val rlActivateAdmin = findViewById<RelativeLayout>(R.id.rl_activate_admin)
            llEyeAdjustment = findViewById(R.id.ll_eye_movement)
            llHeadAdjustment = findViewById(R.id.ll_head_adjustment)
            progressBar = findViewById(R.id.progressBar)
            tvFetchRiderFaces = findViewById(R.id.tv_fetch_rider_faces)
            tvStatus = findViewById(R.id.tv_status)
            ivFace1 = findViewById(R.id.iv_face1)
            ivFace2 = findViewById(R.id.iv_face2)
            ivFace3 = findViewById(R.id.iv_face3)
            etEyeValue = findViewById(R.id.et_eye_value)
            etHeadValue = findViewById(R.id.et_head_value)
            graphicOverlayQRC = findViewById(R.id.graphic_overlayQRC)

            if (graphicOverlayQRC == null) {
                Log.d("DetectorActivity", "graphicOverlayQRC is null")
            }
            //endregion

            // Rider face detection settings, shared by the video stream and static image detectors.
            val realTimeOpts = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
				.setMinFaceSize(0.5f)
                .enableTracking()
                .build()
            // Both clients share the same options but are separate instances, one for camera
            // frames and one for single images. With setMinFaceSize(0.5f), faces narrower than
            // half the image width are skipped.
            videoStreamFaceDetector = FaceDetection.getClient(realTimeOpts)
            staticImageFaceDetector = FaceDetection.getClient(realTimeOpts)

            // Text to speech in US English.
            textToSpeech = TextToSpeech(applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // The language can only be set once the engine reports SUCCESS. Speech
                    // requested before this callback has no language set.
                    textToSpeech.setLanguage(Locale.US)
                }
            }

            // Admin mode visibility.
            adminModeGUI()

            // Add verbal messages.
            addVerbalMessages()

            eyeValue = MyApplication.getInstance().sharedPrefManager.eyeValue
            headValue = MyApplication.getInstance().sharedPrefManager.headValue

            // Facial match confidence.
            if (MyApplication.getInstance().sharedPrefManager.faceIndex.length > 0) {
                MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL =
                    MyApplication.getInstance().sharedPrefManager.faceIndex.toDouble()
            }

            // Set base URL.
            if (MyApplication.getInstance().sharedPrefManager.sdhsUrl
                    .equals("")
            ) Utils.BASE_URL =
                "http://192.168.6.14:8084/api/" else Utils.BASE_URL =
                MyApplication.getInstance().sharedPrefManager.sdhsUrl

            // Set affiliate ID.
            Utils.AFF_ID = MyApplication.getInstance().sharedPrefManager.selectedAffiliate.affiliateID

            // When the stored string is empty, the current sync setting is left unchanged.
            if (MyApplication.getInstance().sharedPrefManager.disableFacesDataSync
                    .length > 0
            ) {
                MyApplication.getInstance().utils.IVODisableFaceDataSync =
                    MyApplication.getInstance().sharedPrefManager.disableFacesDataSync
            }

            // The stored values are filled in before the watchers are attached, so this initial
            // setText does not fire them or re-save the head value.
            etEyeValue.setText(eyeValue)
            etHeadValue.setText(headValue)

            // Eye movement on change listener.
            etEyeValue.addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // An empty field becomes "0". The eye value is kept in memory only and is not
                    // saved from here.
                    eyeValue = if (s.toString().isNotEmpty()) s.toString() else "0"
                }
                override fun afterTextChanged(s: Editable?) {}
            })

            // Head adjustment on change listener.
            etHeadValue.addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each non-empty keystroke is written to prefs. Clearing the field gives "0"
                    // in memory, but the last non-empty text stays saved.
                    headValue = if (s.toString().isNotEmpty()) {
                        MyApplication.getInstance().sharedPrefManager.saveHeadValue(s.toString())
                        s.toString()
                    } else "0"
                }

                override fun afterTextChanged(s: Editable?) {}
            })

            // Add rider and open admin mode.
            rlAddRider.setOnClickListener {
                try {
                    // Rider.verOne chooses between adding the rider directly and opening
                    // RiderTypeScreen first.
                    when (Rider.verOne) {
                        true -> addRider()
                        false -> itemsIntent(RiderTypeScreen::class.java)
                    }
                } catch (e: Exception) {
                    val msg = "[Exception in DetectorActivity:AddRiderClickListener]  [" + e.localizedMessage + "]"
                    MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
                }
            }
            rlActivateAdmin.setOnClickListener {
                try {
                    openAdminMode()
                } catch (e: Exception) {
                    val msg = "[Exception in DetectorActivity:ActivateAdminClickListener]  [" + e.localizedMessage + "]"
                    MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
                }
            }

            // basicInitialization runs only if permissions are already granted. Otherwise a
            // request with code 100 is sent and initialization does not run here.
            if (MyApplication.getInstance().utils.checkPermission(this)) {
                basicInitialization()
            } else {
                MyApplication.getInstance().utils.requestPermission(this, 100)
            }
        } catch (e: Exception) {
            val msg = ("[Exception in DetectorActivity:onCreate]  [" + e.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, msg, true, "DetectorActivity")
        }
    }

    private fun addVerbalMessages() {
        try {
            // Keys follow "<message name>:<language>". Each call overwrites the same entries, and
            // the brace tokens are left in the text as they are.
            Utils.syncedVerbalMessages["Greeting:en"] = IVOMessageToSpeak("en", "Hello {CustName}, please wait a moment for me to on-board you.")
            Utils.syncedVerbalMessages["CouldNotRecognize:en"] = IVOMessageToSpeak("en", "Processing {CustName}")
            Utils.syncedVerbalMessages["InvalidRiderId:en"] = IVOMessageToSpeak("en", "Hello {CustName}, your rider ID: {RiderID} does not looks good to initiate onboarding process, please call our office.")
            Utils.syncedVerbalMessages["invalidQRC:en"] = IVOMessageToSpeak("en", "Invalid QR Code, please scan another code.")
            Utils.syncedVerbalMessages["AppUpdateDownloaded:en"] = IVOMessageToSpeak("en", "Software update downloaded, please install.")
            Utils.syncedVerbalMessages["DriverGreeting:en"] = IVOMessageToSpeak("en", "IVO Vehicle {VehNo}, Driver {DriverName} is now in service.")
            Utils.syncedVerbalMessages["UnknownRemoveFaceMask:en"] = IVOMessageToSpeak("en", "i, [Unknown], Please remove your mask and show your face to camera.")
        } catch (e: Exception) {
            val msg = ("[Exception in DetectorActivity:addVerbalMessages]" + "  " + "[" + e.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, msg, true, "DetectorActivity")
        }
    }

    private fun adminModeGUI() {
        try {
            if (MyApplication.getInstance().sharedPrefManager.adminMode)
            {
                llEyeAdjustment.visibility = View.VISIBLE
                llHeadAdjustment.visibility = View.VISIBLE
            }
            else
            {
                llEyeAdjustment.visibility = View.GONE
                llHeadAdjustment.visibility = View.GONE
            }
        } catch (e: Exception) {
            val msg = ("[Exception in DetectorActivity:adminModeGUI]" + "  " + "[" + e.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, msg, true, "DetectorActivity")
        }
    }

    private fun basicInitialization() {
        try {

            MyApplication.getInstance().utils.getDeviceID(this)

            // A new tracker is built when none exists or the existing one has no location fix.
            if (gpsTracker == null || gpsTracker!!.location == null) gpsTracker = GPSTracker(this)

            if (gpsTracker!!.isGPSTrackingEnabled) {
                gpsTracker!!.getLocation_2()
            } else {
                gpsTracker!!.showSettingsAlert()
            }

            val apiHelper = ApiHelper(RetrofitBuilder.apiService)
            viewModelFactory = DetectorViewModelFactory(this, apiHelper)
            // ViewModelProvider returns the same DetectorViewModel for this activity across
            // configuration changes.
            viewModel = ViewModelProvider(this, viewModelFactory).get(DetectorViewModel::class.java)


            // Pick an affiliate first, then a vehicle, before the handshake.
            if (MyApplication.getInstance().sharedPrefManager.selectedAffiliate.affiliateID == "-1") {
                getAffiliates(false)
            } else {
                if (MyApplication.getInstance().sharedPrefManager.vehicle.isEmpty()) {
                    vehicleInputDialog()
                } else {
                    handShakeApi()
                }
            }

            // Camera preview setup.
            if (!isFragmentInitialized) setFragment()

            // Check the spoken message list for entries to remove.
            checkSpokenMessageToRemove()
        } catch (e: Exception) {
            val msg = "[Exception in DetectorActivity:basicInitialization]  [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.showToast(this, msg, true, "DetectorActivity")
        }
    }

    /**
     * Reading detectorActivity before any onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var detectorActivity: DetectorActivity
    }
}
