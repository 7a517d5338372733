package com.ralleren.ivo.ui.riderrecognition

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ImageReader
import android.speech.tts.TextToSpeech
import android.util.Size
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.mlkit.vision.face.FaceDetector
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.classes.SpokenMessage
import com.ralleren.ivo.services.GPSTracker
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.riderrecognition.customview.OverlayView
import com.ralleren.ivo.ui.riderrecognition.env.BorderedText
import com.ralleren.ivo.ui.riderrecognition.tflite.MaskClassifier
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import com.ralleren.ivo.ui.riderrecognition.viewmodel.DetectorViewModel
import com.ralleren.ivo.ui.riderrecognition.viewmodel.DetectorViewModelFactory
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import android.annotation.SuppressLint
import android.os.Bundle
import android.os.StrictMode
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.MyExceptionHandler
import com.ralleren.ivo.classes.IVOMessageToSpeak
import com.ralleren.ivo.data.api.ApiHelper
import com.ralleren.ivo.data.api.RetrofitBuilder
import com.ralleren.ivo.utils.Utils
import ralleren.ivo.R
import android.content.Context
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import com.google.android.material.switchmaterial.SwitchMaterial
import android.graphics.Color
import android.media.ImageReader.OnImageAvailableListener
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.RadioButton
import android.widget.RadioGroup
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier.Recognition
import java.util.ArrayList
import android.graphics.Canvas
import android.graphics.Typeface
import android.util.TypedValue
import com.ralleren.ivo.ui.riderrecognition.detector.TFFaceDetectionAPIModel
import com.ralleren.ivo.ui.riderrecognition.detector.TFFaceMaskDetectionModel
import com.ralleren.ivo.ui.riderrecognition.env.ImageUtils
import android.graphics.RectF
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.ralleren.ivo.classes.RecognizedRider
import org.json.JSONObject
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.ralleren.ivo.classes.DownloadFile
import com.ralleren.ivo.data.models.requests.HandShakeRequest
import com.ralleren.ivo.data.models.responses.AffiliatesResponse
import com.ralleren.ivo.utils.Resource
import com.ralleren.ivo.utils.Status
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.ralleren.ivo.data.models.requests.OnBoardingRequest
import com.ralleren.ivo.data.models.requests.RegisterRiderRequest
import com.ralleren.ivo.data.models.requests.RiderFacesIndexBasedRequest
import com.ralleren.ivo.data.models.requests.RiderFacesVehicleBasedRequest
import com.ralleren.ivo.data.models.requests.StatusUpdateRequest
import com.ralleren.ivo.data.models.responses.RiderFacesIndexBasedResponse
import com.ralleren.ivo.data.models.responses.RiderFacesVehicleBasedResponse
import com.ralleren.ivo.room.AppDataBase
import kotlinx.coroutines.runBlocking
import com.ralleren.ivo.data.models.responses.OnBoardingResponse
import com.google.mlkit.vision.face.Face
import com.ralleren.ivo.enumuration.FaceDirection
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock
import java.util.LinkedList
import kotlin.math.abs
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.content.res.Configuration
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.ralleren.ivo.classes.UnRecognizedRider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Serves as the camera base class's frame handler (processImage, onPreviewSizeChosen,
 * desiredPreviewFrameSize, getLayoutId), as its ImageReader listener, and as the web socket
 * MessageListener. onMessage moves every socket message to the UI thread before it touches views
 * or the view model.
 */
class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener , MessageListener  {

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var detectorActivity : DetectorActivity

        /**
         * A single mode, so MODE below can only ever hold TF_OD_API.
         */
        private enum class DetectorMode {
            TF_OD_API
        }

        private val MODE = DetectorMode.TF_OD_API
        private const val MINIMUM_CONFIDENCE_TF_OD_API = 0.5f
        private const val MAINTAIN_ASPECT = false
        /**
         * Requested by desiredPreviewFrameSize only while the device is in portrait; in any other
         * orientation the screen size is requested instead.
         */
        private val DESIRED_PREVIEW_SIZE =
            Size(640, 480)
        private const val SAVE_PREVIEW_BITMAP = false
        /**
         * Converted to pixels in onPreviewSizeChosen with the display density to size the
         * BorderedText labels.
         */
        private const val TEXT_SIZE_DIP = 10f

        //Facial Recognition
        const val TF_OBJECT_INPUT_SIZE  = 300
        /**
         * Side in pixels of the square face crop the embedding model takes. getCroppedBitmap,
         * cropFaceAndCreateEmbedding and onFacesDetected all scale faces to it, so a model with
         * another input size needs only this value changed.
         */
        const val TF_FACE_INPUT_SIZE    = 112

        /**
         * faceMaskBmp is allocated at this size, and onFacesDetected scales each portrait face box
         * to fill it before the mask classifier runs.
         */
        const val TF_FACE_MASK_INPUT_SIZE = 224

        /**
         * The two label paths carry the android_asset URI prefix while the two model files are
         * bare asset names; the create methods in onPreviewSizeChosen receive them exactly as
         * written.
         */
        private const val TF_OD_API_LABELS_FILE   = "file:///android_asset/labelmap.txt"
        private const val TF_FACE_MODEL_FILE      = "mobile_face_net.tflite"
        private const val TF_MASK_MODEL_FILE      = "mask_detector.tflite"
        private const val TF_MASK_LABELS_FILE     = "file:///android_asset/mask_labelmap.txt"
    }

    /**
     * showAddFaceDialog dismisses any open dialog before building a new one, and processImage
     * starts no scans while it shows.
     */
    internal var addNewFaceDialog: Dialog? = null

    /**
     * Created in onCreate. messageToSpeak sets its language before every message and queues speech
     * after whatever is already playing.
     */
    private lateinit var textToSpeech: TextToSpeech

    /**
     * Camera rotation relative to the screen in degrees, set once in onPreviewSizeChosen as
     * rotation minus getScreenOrientation. A value of 90 or 270 swaps width and height of every
     * upright target bitmap.
     */
    private var sensorOrientation: Int? = null

    private var faceBmp: Bitmap? = null
    /**
     * Redrawn on every frame in processImage. scanQRC reads it, and onFacesDetected crops both the
     * face and the mask input from it using the portrait transform passed along with that frame.
     */
    private lateinit var portraitBmp: Bitmap
    /**
     * Reused for every face: onFacesDetected draws the face region into it, the mask classifier
     * reads it, and its base64 becomes unknownFaceBase64, so each face overwrites the pixels of
     * the one before.
     */
    private lateinit var faceMaskBmp: Bitmap

    /**
     * Created in onPreviewSizeChosen. updateResults reads it with !!; a call before then throws
     * into updateResults' catch, which releases the frame again and logs.
     */
    private var tracker: MultiBoxTracker? = null
    private var borderedText: BorderedText? = null

    /**
     * Square TF_OBJECT_INPUT_SIZE target that processImage fills from the frame through
     * objectFrameToCropTransform on every frame.
     */
    private lateinit var objectCroppedBitmap: Bitmap
    /**
     * Receives the camera's RGB pixels each frame at preview size; processImage then replaces it
     * with a top-to-bottom flipped copy before drawing it into the other bitmaps.
     */
    private lateinit var rgbFrameBitmap: Bitmap
    /**
     * Holds the registered rider embeddings. cropFaceAndCreateEmbedding registers front faces from
     * the back office into it, and onFacesDetected asks it to recognize each live face that has no
     * stored result yet.
     */
    lateinit var videoDetectorClassifier: SimilarityClassifier
    /**
     * Runs only on faces whose tracking ID is in neither result map; a top label id "0" with
     * confidence 0.95 or more marks the face as masked.
     */
    private lateinit var videoMaskDetectorClassifier: MaskClassifier

    /**
     * Both detectors use the same options from onCreate: the static one works on back-office
     * photos in cropFaceAndCreateEmbedding, the video one on the half-size croppedBitmap of each
     * frame.
     */
    private var staticImageFaceDetector: FaceDetector? = null
    private var videoStreamFaceDetector : FaceDetector? = null
    /**
     * Half of the upright frame in each dimension. The live face detector runs on it, which is why
     * onFacesDetected maps face boxes through cropToFrameTransform before using them on the
     * portrait bitmap.
     */
    private lateinit var croppedBitmap: Bitmap
    /**
     * Inverse of frameToCropTransform, built in onPreviewSizeChosen; it maps face boxes found in
     * croppedBitmap back to frame coordinates.
     */
    private var cropToFrameTransform: Matrix? = null
    /**
     * Maps the full frame into objectCroppedBitmap; objectCropToFrameTransform is its inverse,
     * built right after it.
     */
    private var objectFrameToCropTransform: Matrix? = null
    private var frameToCropTransform: Matrix? = null
    private var objectCropToFrameTransform: Matrix? = null
    /**
     * Its draw callback asks the tracker to paint the boxes and sets isFragmentInitialized.
     * processImage and updateResults invalidate it from the frame thread with postInvalidate.
     */
    private lateinit var trackingOverlay: OverlayView
    private var vehicleDialog: Dialog? = null
    private var settingsDialog: Dialog? = null
    /**
     * riderImageFromBackOfficeProcessing waits on condition for up to two seconds and
     * cropFaceAndCreateEmbedding signals it when shallSignal is set, so back-office photos are
     * processed one after another. A signal sent before the wait begins is not remembered, and the
     * wait then runs its full two seconds.
     */
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    /**
     * processImage starts new QR and face scans only while this is true. It starts false, so
     * nothing is scanned until the first face fetch ends; the fetch observers and the fetch error
     * paths set it back to true.
     */
    internal var facesPulledFromBackOffice: Boolean = false
    /**
     * When true, the next frame whose first result carries an embedding opens the register-face
     * dialog; updateResults clears it at that moment.
     */
    var isRegisterNewFace: Boolean = false

    var passwordCounter = 0
    /**
     * Cleared by updateResults once the first result of a frame has both a face bitmap and an
     * embedding.
     */
    var addPending: Boolean = false
    var recognitionToUpdate: SimilarityClassifier.Recognition? = null
    private lateinit var etHeadValue: EditText
    private lateinit var etEyeValue: EditText
    /**
     * onFacesDetected parses both strings for every face: eyeValue divided by 100 is the minimum
     * open probability for each eye, and each head Euler angle must stay below 100 minus
     * headValue. Text that is not a number makes toFloat throw, and onFacesDetected's catch then
     * drops the rest of that frame's faces.
     */
    private lateinit var headValue: String
    private lateinit var eyeValue: String
    private lateinit var llHeadAdjustment: LinearLayout
    private lateinit var llEyeAdjustment: LinearLayout
    private var passwordDialog: Dialog? = null
    var registerFaceCounter = 0
    val dateTimeFormat = SimpleDateFormat("HHmmss MMddyyyy", Locale.US)

    /**
     * refreshTripList acts only while this is true. It clears the flag on entry, and each call
     * restarts a three-second timer that sets it back, so a burst of pushes is handled once and
     * the next one counts only after three quiet seconds.
     */
    private var allowPushUpdates = true
    /**
     * Only the first call of fetchRiderFacesIndexBasedApi shows the fetch label and pauses
     * scanning; later pages and refreshes leave those flags alone.
     */
    private var facesUpdateFirstTime = true
    /**
     * Page index sent to the index-based face API. It starts at 1, and
     * FetchRiderFacesIndexBasedObserver sets it to the returned sortedIndex plus one before asking
     * for the next page.
     */
    private var allFacesIndex = 1

    /**
     * Each Timer below owns one background thread and runs the TimerTask stored in the field
     * beside it. The schedulers cancel the old task and purge the Timer before scheduling a new
     * one, because a TimerTask that was cancelled or already scheduled throws if scheduled again,
     * and a cancelled Timer accepts no tasks at all.
     */
    internal var addRiderFaceTimerTask: TimerTask? = null
    //Timer to show password button
    internal val passwordButtonTimer = Timer()
    internal var passwordButtonTimerTask: TimerTask? = null
    /**
     * Runs IvoStatusUpdateTask every reportingTimer seconds once ivoStatusUpdateScheduler has
     * started it.
     */
    private val statusUpdateAPITimer = Timer()
    private var statusUpdateAPITimerTask: TimerTask? = null
    private val retryOnBoardingTimer = Timer()
    private var retryOnBoardingTimerTask: TimerTask? = null
    /**
     * Every three seconds its task expires spoken messages and unknown riders and may write the
     * hourly recognition line.
     */
    private val deleteSpokenMessageTimer = Timer()
    private var deleteSpokenMessageTimerTask: TimerTask? = null
    /**
     * Its period is TripListRefreshTime minutes, a value statusUpdateApi copies from the server
     * reply.
     */
    private val fetchRiderFacesTimer = Timer()
    private var fetchRiderFacesTimerTask: TimerTask? = null
    /**
     * Carries a single one-shot task that lets the invalid-QR message be spoken again.
     */
    private val resetInvalidQRCMsgTimer = Timer()
    private var resetInvalidQRCMsgTimerTask: TimerTask? = null
    /**
     * Carries the one-shot task that reopens refreshTripList for push updates after three seconds.
     */
    private val allowPushMessageTimer = Timer()
    private var allowPushMessageTimerTask: TimerTask? = null

    internal val hideRiderFaceTimer = Timer()
    internal var hideFaceTimerTask: TimerTask? = null

    /**
     * Created in basicInitialization when absent or when it has no location. handShakeApi,
     * onBoardingAPI and statusUpdateApi dereference it with !!, so calling any of them before that
     * throws into their catch blocks.
     */
    private var gpsTracker: GPSTracker? = null
    /**
     * Set when onFacesDetected treats a face as new; the mask branch speaks the remove-mask
     * message once for it and clears the flag.
     */
    var isNewFace = false
    /**
     * Allows one unknown-face onboarding at a time: onFacesDetected sets it before calling
     * onBoardingAPI, and the onboarding observers or onBoardingAPI's exception path clear it.
     */
    internal var isOnBoardingInProcess = false
    /**
     * Blocks repeated invalid-QR announcements until resetInvalidQRCMsgTimer clears it after
     * IVOReAttemptQRCScanTimer seconds.
     */
    private var isSameQRC = false
    /**
     * Filled by getAffiliates; showAffiliateSelectionDialog builds one radio button per entry and
     * uses the numeric affiliate ID as that button's view ID.
     */
    private var affiliateList: ArrayList<Affiliate> = ArrayList()
    // Data structure to store face detection time
    private var unRecognizeTimeList: ConcurrentHashMap<Int, String> = ConcurrentHashMap()

    internal val addRiderFaceTimer = Timer()
    /**
     * refreshTripList starts a new fetch only while this is false; the face observers and the
     * fetch exception paths reset it.
     */
    var isRefreshFacesInProgress: Boolean = false
    var isIvoAppUpdating = false
    private var switchATSPDialog: Dialog? = null
    private var graphicOverlayQRC: GraphicOverlay? = null
    //Copy of the rider faces received from the back office
    var riderListFromBackOffice = ArrayList<SimilarityClassifier.Recognition>()

    /**
     * Both maps are keyed by the ML Kit tracking ID, so a track keeps its result across frames.
     */
    //Riders recognized so far
    var recognizedRiderList = ConcurrentHashMap<Int, SimilarityClassifier.Recognition>()
    /**
     * Filled when a live face matches a stored unknown face within FACE_CONFIDENCE_LEVEL.
     * deleteUnknownRider and findNearestUnknown remove an entry once its unknown rider has
     * expired.
     */
    var unknownRecognizedList = ConcurrentHashMap<Int, SimilarityClassifier.Recognition>()
    /**
     * Texts spoken recently, each with its expiry time. messageToSpeak skips a text already
     * listed, and deleteSpokenMessage removes expired entries every three seconds.
     */
    private val spokenMessages: ArrayList<SpokenMessage> = ArrayList()
    /**
     * Last text sent to speech, after cutting it at the first # and then at the first ^.
     */
    var messageToSpeak = ""
    private lateinit var tvStatus : TextView
    /**
     * Per-frame results. processImage clears it before starting scans, onFacesDetected appends one
     * Recognition per accepted face, and the same list is handed to the tracker.
     */
    val croppedFaces = ArrayList<SimilarityClassifier.Recognition>()

    lateinit var progressBar: ProgressBar
    lateinit var tvFetchRiderFaces: TextView

    /**
     * Running counts of known faces per side, by the first letter of the FaceDirection name.
     * onFacesDetected increments them and recognitionTableEntry writes them out; nothing in this
     * class resets them, so each logged line holds totals since launch.
     */
    var totalKnownU: Int = 0
    var totalKnownL: Int = 0
    var totalKnownF: Int = 0
    var totalKnownD: Int = 0
    var totalKnownR: Int = 0

    /**
     * Unknown-face counterparts of the known counters above, counted each time an unknown face is
     * added or onboarded.
     */
    var totalUnknownU: Int = 0
    var totalUnknownL: Int = 0
    var totalUnknownF: Int = 0
    var totalUnknownD: Int = 0
    var totalUnknownR: Int = 0

    var noFace = 0
    /**
     * newFaces counts each known or unknown classification made, uniqueFaces the faces treated as
     * new, and totalFaces every face ML Kit returns.
     */
    var newFaces = 0
    var uniqueFaces = 0
    var totalFaces = 0

    /**
     * onPause clears it. It starts true, so the first onResume after onCreate restarts nothing,
     * and FetchRidersFacesTask skips its fetch while it is false.
     */
    var isAppOnFront = true
    private lateinit var viewModelFactory: DetectorViewModelFactory
    lateinit var viewModel : DetectorViewModel

    var oldTrackingId = -1
    /**
     * Set to true once a face crop succeeds; onFacesDetected requires it before onboarding a
     * matched unknown face.
     */
    var faceAvailable = false
    /**
     * Used only to create embeddings for back-office photos, as an instance separate from the live
     * videoDetectorClassifier.
     */
    lateinit var staticImageDetectorClassifier: SimilarityClassifier
    /**
     * Three bottom slots showing faces sent for onboarding; updateBottomFaces stores the rider key
     * of the face shown in each slot's tag.
     */
    lateinit var ivFace1 : ImageView
    lateinit var ivFace2 : ImageView
    lateinit var ivFace3 : ImageView
    private lateinit var container : FrameLayout
    /**
     * Hour string of the last recognition log line. It starts as "0", which never equals a
     * two-digit "HH" hour such as "00", so the first minute 00 after launch writes a line.
     */
    var lastHour = "0"

    override fun onResume() {
        super.onResume()
        // isAppOnFront starts true, so this branch runs only on a resume that follows onPause,
        // which had cancelled these tasks.
        if (!isAppOnFront) {
            // Check the spoken message list for entries to remove.
            checkSpokenMessageToRemove()

            // Start the status update scheduler.
            ivoStatusUpdateScheduler(10L)

            // Get all rider faces from the server.
            fetchRidersFacesScheduler()
        }
        isAppOnFront = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // All setup sits in one try, so an exception skips every step after it and only shows a
        // toast.
        try {
            super.onCreate(savedInstanceState)
            // Published before anything else so that timers, dialogs and callbacks started later
            // find this instance.
            detectorActivity = this
            // Replaces the process-wide handler for uncaught exceptions on every thread with one
            // that holds this activity.
            Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this))

            // Logs any network access on the thread that sets the policy, here the main thread,
            // without stopping it.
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

            // Only logged here; onPreviewSizeChosen and scanQRC later dereference it with !!.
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
            // Accurate mode with all classifications supplies the eye-open and smile probabilities
            // onFacesDetected checks, tracking supplies the trackingId that keys the result maps,
            // and setMinFaceSize 0.5 ignores faces whose width is under half the image width.
            videoStreamFaceDetector = FaceDetection.getClient(realTimeOpts)
            staticImageFaceDetector = FaceDetection.getClient(realTimeOpts)

            // Text to speech in US English.
            textToSpeech = TextToSpeech(applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // This callback runs after construction; until it reports SUCCESS no language
                    // is set here, and messageToSpeak sets one again before each message anyway.
                    textToSpeech.setLanguage(Locale.US)
                }
            }

            // Admin mode visibility.
            adminModeGUI()

            // Add verbal messages.
            addVerbalMessages()

            // Loaded once here; the text watchers below keep these fields in step with the two
            // edit boxes afterwards.
            eyeValue = MyApplication.getInstance().sharedPrefManager.eyeValue
            headValue = MyApplication.getInstance().sharedPrefManager.headValue

            // Facial match confidence.
            if (MyApplication.getInstance().sharedPrefManager.faceIndex.length > 0) {
                MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL =
                    MyApplication.getInstance().sharedPrefManager.faceIndex.toDouble()
            }

            // Set base URL.
            if (MyApplication.getInstance().sharedPrefManager.getSDHSUrl()
                    .equals("")
            ) Utils.BASE_URL =
                "http://192.168.6.14:8084/api/" else Utils.BASE_URL =
                MyApplication.getInstance().sharedPrefManager.getSDHSUrl()

            // Set affiliate ID.
            Utils.AFF_ID = MyApplication.getInstance().sharedPrefManager.selectedAffiliate.affiliateID

            // An empty saved value leaves the utils default in place.
            if (MyApplication.getInstance().sharedPrefManager.disableFacesDataSync
                    .length > 0
            ) {
                MyApplication.getInstance().utils.IVODisableFaceDataSync =
                    MyApplication.getInstance().sharedPrefManager.disableFacesDataSync
            }

            // Filled before the watchers below are added, so loading the stored values does not
            // call the save paths.
            etEyeValue.setText(eyeValue)
            etHeadValue.setText(headValue)

            // Eye movement on change listener.
            etEyeValue.addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // An empty field becomes "0" in memory without being saved, so clearing the box
                // drops the eye threshold to 0 until a new value is typed.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // An empty field becomes "0" in memory; each non-empty keystroke is saved, as
                    // the head value is.
                    eyeValue = if (s.toString().isNotEmpty()) {
                        SaveEyeValueAction(s)()
                        s.toString()
                    } else "0"
                }
                override fun afterTextChanged(s: Editable?) {}
            })

            // Head adjustment on change listener.
            etHeadValue.addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Same rule as the eye field: non-empty text is saved, an empty box means "0"
                    // in memory, which lets head angles up to 100 degrees through.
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
                    // The when on Rider.verOne chooses between the tap-counting registration and
                    // opening RiderTypeScreen.
                    when (Rider.verOne) {
                        true -> addRider()
                        false -> itemsIntent(RiderTypeScreen::class.java)
                    }
                } catch (e: Exception) {
                    val msg = "[Exception in DetectorActivity:AddRiderClickListener]  [" + e.localizedMessage + "]"
                    MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
                }
            }
            // Each tap goes through PasswordClickListener, which counts taps before the password
            // dialog opens.
            rlActivateAdmin.setOnClickListener {
                try {
                    openAdminMode()
                } catch (e: Exception) {
                    val msg = "[Exception in DetectorActivity:ActivateAdminClickListener]  [" + e.localizedMessage + "]"
                    MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
                }
            }

            // Without the permissions, basicInitialization waits for onRequestPermissionsResult,
            // which calls it once every needed permission is granted.
            if (MyApplication.getInstance().utils.checkPermission(this)) {
                basicInitialization()
            } else {
                MyApplication.getInstance().utils.requestPermission(this, Utils.PermissionRequestCode)
            }
        } catch (e: Exception) {
            val msg = ("[Exception in DetectorActivity:onCreate]  [" + e.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, msg, true, "DetectorActivity")
        }
    }

    // Three quick taps open the password dialog.
    private fun openAdminMode() = PasswordClickListener(this).onClick(null)

    // Three quick taps arm the registration of the next recognised face.
    private fun addRider() = RegisterFaceClickListener(this).onClick(null)

    /**
     * Starts the given activity class with a plain intent and no extras.
     */
    private fun itemsIntent(activityClass: Class<*>) = startActivity(Intent(this, activityClass))

    /**
     * Keys follow "<name>:<language>", and callers ask selectMessageFromVerbalList for a name and
     * the app language. Assigning by key replaces any entry already stored under it, so every
     * onCreate resets these English texts.
     */
    private fun addVerbalMessages() {
        try {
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

    /**
     * Also called from the admin switch in settingsDialog, so the two adjustment rows follow the
     * saved flag as soon as it changes.
     */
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

    /**
     * Every setup step calls this again when it completes (vehicle entered, affiliate chosen,
     * settings saved, permissions granted), and the branch below moves on to the next missing
     * piece.
     */
    private fun basicInitialization() {
        try {

            MyApplication.getInstance().utils.getDeviceID(this)

            // A tracker that has no location yet is replaced by a fresh one on each pass.
            if (gpsTracker == null || gpsTracker!!.location == null) gpsTracker = GPSTracker(this)

            // With tracking off, the settings alert is shown and setup still goes on below.
            if (gpsTracker!!.isGPSTrackingEnabled) {
                gpsTracker!!.locationDetails
            } else {
                gpsTracker!!.showSettingsAlert()
            }

            // ViewModelProvider returns the same DetectorViewModel for this activity on every
            // pass; the factory is only used the first time.
            val apiHelper = ApiHelper(RetrofitBuilder.apiService)
            viewModelFactory = DetectorViewModelFactory(this, apiHelper)
            viewModel = ViewModelProvider(this, viewModelFactory).get(DetectorViewModel::class.java)


            // Pick an affiliate first, then a vehicle, before the handshake.
            if (MyApplication.getInstance().sharedPrefManager.selectedAffiliate.affiliateID == "-1") {
                // With no affiliate saved, getAffiliates(false) picks or offers one and comes back
                // here through basicInitialization.
                getAffiliates(false)
            } else {
                // An empty vehicle opens the dialog; its OK button saves the number and calls this
                // method again, which then reaches handShakeApi.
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
     * A call while the dialog already shows does nothing, so repeated setup passes do not stack
     * dialogs.
     */
    private fun vehicleInputDialog() {
        try {
            if (vehicleDialog != null && vehicleDialog!!.isShowing)
                return

            vehicleDialog = Dialog(this)
            vehicleDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            vehicleDialog!!.setContentView(R.layout.dialog_vehicle)
            // Not cancellable, so setup can only continue through OK with a vehicle number.
            vehicleDialog!!.setCancelable(false)

            val btnOk = vehicleDialog!!.findViewById<Button>(R.id.dialog_vehicle_info_btn_ok)

            val etVehicleNumber = vehicleDialog!!.findViewById<TextView>(R.id.et_Vehicle_Number)

            vehicleDialog!!.show()

            btnOk?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(btnOk.windowToken, 0)

                    // A null text view skips the empty check and saves
                    // etVehicleNumber?.text.toString(), which is the string "null".
                    if (etVehicleNumber != null && etVehicleNumber.text?.length == 0) {
                        MyApplication.getInstance().utils.snack(
                            findViewById(android.R.id.content),
                            resources.getString(R.string.you_must_enter_vehicle_number), Snackbar.LENGTH_LONG
                        )
                        return
                    } else {
                        MyApplication.getInstance().sharedPrefManager.saveVehicle(etVehicleNumber?.text.toString())

                        // Runs while this dialog still shows; the vehicle check now passes, so the
                        // pass reaches handShakeApi before the dialog is dismissed.
                        basicInitialization()

                        vehicleDialog?.dismiss()
                    }
                }
            })
        } catch (e: Exception) {
            val message: String =
                ("[Exception in DetectorActivity:vehicleInputDialog] [" + e.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", message)
        }
    }

    /**
     * The entered text must equal the saved settingPassword exactly, case included, before the
     * settings dialog opens.
     */
    internal fun passwordDialog() {
        try {
            if (passwordDialog != null && passwordDialog!!.isShowing)
                return

            passwordDialog = Dialog(this)
            passwordDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            passwordDialog!!.setContentView(R.layout.dialog_password)
            passwordDialog!!.setCancelable(false)
            val btnOk = passwordDialog!!.findViewById<Button>(R.id.dialog_password_btn_ok)
            val btnCancel = passwordDialog!!.findViewById<Button>(R.id.dialog_password_btn_cancel)

            val etPassword = passwordDialog!!.findViewById<TextView>(R.id.et_password)

            passwordDialog!!.show()

            btnOk?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(btnOk.windowToken, 0)

                    if (etPassword == null)
                        return

                    if (etPassword.text.length == 0) {
                        MyApplication.getInstance().utils.snack(
                            findViewById(android.R.id.content),
                            "Please enter password", Snackbar.LENGTH_LONG
                        )
                        return
                    } else {
                        if (etPassword.text.toString().equals(
                                MyApplication.getInstance().sharedPrefManager.settingPassword
                            )
                        ) {
                            // Settings opens before this dialog closes; both keep their own field,
                            // so one does not replace the other.
                            settingsDialog()
                            passwordDialog?.dismiss()
                        } else {
                            MyApplication.getInstance().utils.snack(
                                findViewById(android.R.id.content),
                                "Password not matching..", Snackbar.LENGTH_LONG
                            )
                            return
                        }
                    }
                }
            })

            btnCancel?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    passwordDialog?.dismiss()
                }
            })
        } catch (e: Exception) {
            val message =
                ("[Exception in DetectorActivity:passwordDialog] [" + e.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, message, true, "DetectorActivity")
        }

    }

    /**
     * Edits vehicle, face confidence and server URL. OK saves all three only when none is empty,
     * then reruns basicInitialization so the new values take effect.
     */
    private fun settingsDialog() {
        try {
            if (settingsDialog != null && settingsDialog!!.isShowing)
                return

            settingsDialog = Dialog(this)
            settingsDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            settingsDialog!!.setContentView(R.layout.dialog_settings)
            settingsDialog!!.setCancelable(false)

            val btnOk = settingsDialog!!.findViewById<Button>(R.id.dialog_setting_btn_ok)
            val btnCancel = settingsDialog!!.findViewById<Button>(R.id.dialog_setting_btn_cancel)
            val resetFaces = settingsDialog!!.findViewById<Button>(R.id.dialog_setting_reset_faces)
            val sw_fetch_mode = settingsDialog!!.findViewById<SwitchMaterial>(R.id.fetch_switch_mode)
            val sw_admin_mode = settingsDialog!!.findViewById<SwitchMaterial>(R.id.admin_switch_mode)
            val etVehicleNumber = settingsDialog!!.findViewById<TextView>(R.id.et_vehicle_val)
            val etFaceValue = settingsDialog!!.findViewById<TextView>(R.id.et_Face_val)
            val tvAffiliate = settingsDialog!!.findViewById<TextView>(R.id.tv_affiliate)
            val etServerValue = settingsDialog!!.findViewById<TextView>(R.id.et_server_url_val)
            val tvVersion = settingsDialog!!.findViewById<TextView>(R.id.tv_app_version)
            val tvDeviceId = settingsDialog!!.findViewById<TextView>(R.id.tv_device_id)

            tvVersion?.setText("Version : 9.5")
            tvDeviceId?.setText("Device ID : " + Utils.DEVICE_ID)

            etVehicleNumber?.text = MyApplication.getInstance().sharedPrefManager.vehicle
            // Shows the saved index when there is one, otherwise the confidence currently in use.
            etFaceValue?.text = if (MyApplication.getInstance().sharedPrefManager.faceIndex.length > 0)
                MyApplication.getInstance().sharedPrefManager.faceIndex
            else
                MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL.toString()

            etServerValue?.text = Utils.BASE_URL

            tvAffiliate?.text = MyApplication.getInstance().sharedPrefManager.selectedAffiliate.affiliateName
            sw_admin_mode?.isChecked = MyApplication.getInstance().sharedPrefManager.adminMode

            etVehicleNumber?.requestFocus()

            settingsDialog!!.show()

            tvAffiliate?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Nothing happens until getAffiliates has filled affiliateList; the dialog
                    // opened here offers Cancel.
                    if (affiliateList.size > 0) {
                        showAffiliateSelectionDialog(true)
                    }
                }
            })

            sw_admin_mode?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                    // Saved before adminModeGUI runs, because adminModeGUI reads the flag back
                    // from shared preferences.
                    MyApplication.getInstance().sharedPrefManager.adminMode = button.isChecked

                    adminModeGUI()
                }
            })

            sw_fetch_mode?.setOnCheckedChangeListener(DisableFacesSyncListener)

            btnOk?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(btnOk.windowToken, 0)

                    // Fields are checked in the order vehicle, face index, server URL, and only
                    // the first empty one is reported.
                    if (etVehicleNumber?.text.toString().length == 0) {
                        MyApplication.getInstance().utils.snack(
                            findViewById(android.R.id.content),
                            resources.getString(R.string.you_must_enter_vehicle_number), Snackbar.LENGTH_LONG
                        )
                        return
                    } else if (etFaceValue?.text.toString().length == 0) {
                        MyApplication.getInstance().utils.snack(
                            findViewById(android.R.id.content),
                            resources.getString(R.string.you_must_enter_face_index), Snackbar.LENGTH_LONG
                        )
                        return
                    } else if (etServerValue?.text.toString().length == 0) {
                        MyApplication.getInstance().utils.snack(
                            findViewById(android.R.id.content),
                            resources.getString(R.string.dialog_settings_sdhs_url), Snackbar.LENGTH_LONG
                        )
                        return
                    } else {
                        MyApplication.getInstance().sharedPrefManager.saveFaceIndex(
                            etFaceValue?.text.toString()
                        )
                        MyApplication.getInstance().sharedPrefManager.saveVehicle(etVehicleNumber?.text.toString())

                        var serverUrl: String
                        // An entry without a trailing slash gets one appended, so the stored and
                        // active URL always end in "/".
                        if (etServerValue?.text.toString().endsWith("/"))
                            serverUrl = etServerValue?.text.toString()
                        else
                            serverUrl = etServerValue?.text.toString() + "/"

                        MyApplication.getInstance().sharedPrefManager.saveSDHSUrl(serverUrl)
                        Utils.BASE_URL = serverUrl

                        // Saved as text above and parsed here into the value onFacesDetected and
                        // findNearestUnknown compare distances against.
                        MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL =
                            etFaceValue?.text.toString().toDouble()

                        settingsDialog?.dismiss()

                        // Dismissed first, then setup runs again so a changed vehicle or server
                        // takes effect.
                        basicInitialization()
                    }
                }
            })

            btnCancel?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    settingsDialog?.dismiss()
                }
            })

            resetFaces?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Clears the in-memory face stores and restarts the activity.
                    clearAllFaces()
                }
            })
        } catch (e: Exception) {
            val message =
                ("[Exception in DetectorActivity:settingsDialog] [" + e.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", message)
        }

    }

    /**
     * showCancel is false during first setup, so an affiliate must be picked, and true when the
     * dialog is opened from settings.
     */
    private fun showAffiliateSelectionDialog(showCancel: Boolean) {
        try {
            // An open dialog is dismissed and replaced by a new one built from the current
            // affiliateList.
            if (switchATSPDialog != null && switchATSPDialog?.isShowing!!) {
                switchATSPDialog?.dismiss()
            }
            val switchATSPLayout = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialogView = switchATSPLayout.inflate(R.layout.dialog_affiliate, null)
            switchATSPDialog = Dialog(this@DetectorActivity)
            switchATSPDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (switchATSPDialog != null) {
                if (switchATSPDialog?.window!=null){
                    switchATSPDialog?.window?.decorView?.setBackgroundResource(android.R.color.transparent)
                }
            }
            switchATSPDialog?.setContentView(dialogView)
            switchATSPDialog?.setCancelable(false)
            val btnOk = dialogView.findViewById<TextView>(R.id.btn_save)
            val btnCancel = dialogView.findViewById<TextView>(R.id.btn_cancel)
            if (showCancel) {
                btnCancel.visibility = View.VISIBLE
            } else {
                btnCancel.visibility = View.GONE
            }

            val rg = dialogView.findViewById<View>(R.id.rg_dfs_fontSelection) as RadioGroup
            for (aff in affiliateList) {
                val rb = RadioButton(applicationContext)
                rb.text = aff.affiliateName
                rb.setTextColor(Color.BLACK)
                rb.textSize = resources.getDimension(R.dimen._8ssp)
                // The button ID is the affiliate ID as a number, which is how OK maps the checked
                // button back; an ID that is not a number throws here and the catch shows a toast.
                rb.id = aff.affiliateID.toInt()
                rg.addView(rb)
            }

            btnOk.setOnClickListener {
                // -1 means no button is checked, so OK asks for a choice and keeps the dialog
                // open.
                if (rg.checkedRadioButtonId != -1) {
                    if (switchATSPDialog != null) {
                        switchATSPDialog?.dismiss()
                    }
                    try {
                        // Matched as strings, so a saved ID such as "07" would not equal the
                        // button ID 7 turned back into "7".
                        val affID = rg.checkedRadioButtonId.toString()
                        for (aff in affiliateList) {
                            if (aff.affiliateID == affID) {
                                MyApplication.getInstance().sharedPrefManager.saveAffiliate(aff)
                                Utils.AFF_ID = affID
                            }
                        }
                        // Runs once whether or not an ID matched, and goes on to the vehicle step.
                        basicInitialization()
                    } catch (e: Exception) {
                        val msg = "[Exception in DetectorActivity:showSwitchATSPDialog:btnOk]  [${e.localizedMessage}]".trimIndent()
                        MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
                    }
                } else {
                    MyApplication.getInstance().utils.showToast(
                            this@DetectorActivity,
                            "Please select an affiliate",
                            false, "DetectorActivity" )
                }
            }
            btnCancel.setOnClickListener {
                switchATSPDialog?.dismiss()
            }
            switchATSPDialog?.show()
        } catch (e: Exception) {
            val msg = "[Exception in DetectorActivity:showSwitchATSPDialog]  [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
        }
    }

    /**
     * Called through updateResults on the UI thread with the first recognition of a frame. The
     * face shown and sent is its straightFaceBitmap, sent as base64, or an empty string when that
     * bitmap is null.
     */
    private fun showAddFaceDialog(recognition: Recognition) {
        try {
            if (addNewFaceDialog != null && addNewFaceDialog?.isShowing!!) {
                addNewFaceDialog?.dismiss()
            }
            addNewFaceDialog = Dialog(this@DetectorActivity)
            addNewFaceDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            addNewFaceDialog!!.setContentView(R.layout.register_face_dialog)
            addNewFaceDialog!!.setCancelable(false)
            val ivFace = addNewFaceDialog!!.findViewById<View>(R.id.dlg_image) as ImageView
            val etName = addNewFaceDialog!!.findViewById<View>(R.id.et_face_name) as EditText
            val etRiderId = addNewFaceDialog!!.findViewById<View>(R.id.et_rider_id) as EditText
            val etProgId = addNewFaceDialog!!.findViewById<View>(R.id.et_prog_id) as EditText
            val btnSave = addNewFaceDialog!!.findViewById<View>(R.id.btnSave) as Button
            val btnCancel = addNewFaceDialog!!.findViewById<View>(R.id.btnCancel) as Button
            ivFace.setImageBitmap(recognition.straightFaceBitmap)
            val faceBase64 = if (recognition.straightFaceBitmap != null) {
                MyApplication.getInstance().utils.convertBitmapToBase64(recognition.straightFaceBitmap)
            } else {
                ""
            }
            btnSave.setOnClickListener(AddFaceClickListener(this, etName, etRiderId, etProgId, faceBase64, recognition))
            btnCancel.setOnClickListener {
                addNewFaceDialog!!.dismiss()
            }
            addNewFaceDialog!!.show()
        } catch (e: Exception) {
            val msg = "Exception in DetectorActivity:showAddFaceDialog: ${e.localizedMessage}"
            MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
        }
    }

    // Sorts the rider list fetched from the back office
    internal fun sortRiderList() {
        try {
            if (!riderListFromBackOffice.isEmpty()) {
                if (riderListFromBackOffice.size > 1) {
                    // RiderListComparator sets the order; lists of zero or one entry are left
                    // untouched.
                    riderListFromBackOffice.sortWith(RiderListComparator)
                }
            }
        } catch (e: Exception) {
            val msg = "[Exception in DetectorActivity:sortRiderList] [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", msg)
        }
    }

    /**
     * Cancels every pending TimerTask but keeps the Timers alive, so onResume can schedule new
     * tasks on them.
     */
    override fun onPause() {
        try {
            isAppOnFront = false
            // Cleared so basicInitialization attaches the camera fragment again on its next pass;
            // the overlay draw callback sets it true once drawing resumes.
            isFragmentInitialized = false
            if (addRiderFaceTimerTask != null) {
                addRiderFaceTimerTask?.cancel()
                addRiderFaceTimer.purge()
            }

            if (passwordButtonTimerTask != null) {
                passwordButtonTimerTask?.cancel()
                passwordButtonTimer.purge()
            }

            if (statusUpdateAPITimerTask != null) {
                statusUpdateAPITimerTask?.cancel()
                statusUpdateAPITimer.purge()
            }

            if (retryOnBoardingTimerTask != null) {
                retryOnBoardingTimerTask?.cancel()
                retryOnBoardingTimer.purge()
            }
            if (fetchRiderFacesTimerTask != null) {
                fetchRiderFacesTimerTask?.cancel()
                fetchRiderFacesTimer.purge()
            }
            if (resetInvalidQRCMsgTimerTask != null) {
                resetInvalidQRCMsgTimerTask?.cancel()
                resetInvalidQRCMsgTimer.purge()
                // Nulled because invalidQRCMessage schedules a new reset only while this field is
                // null; the other task fields keep their cancelled tasks, and their schedulers
                // replace them.
                resetInvalidQRCMsgTimerTask = null
            }

            if (hideFaceTimerTask != null) {
                hideFaceTimerTask?.cancel()
                hideRiderFaceTimer.purge()
            }

            if (allowPushMessageTimerTask != null) {
                allowPushMessageTimerTask?.cancel()
                allowPushMessageTimer.purge()
            }

            if (deleteSpokenMessageTimerTask != null) {
                deleteSpokenMessageTimerTask?.cancel()
                deleteSpokenMessageTimer.purge()
            }
        } catch (e: Exception) {
            val msg = "[Exception in DetectorActivity:onPause] [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
        }
        super.onPause()
    }

    override fun onDestroy() {
        // No scheduler reuses the Timers once the screen is gone, so their threads end here.
        for (timer in arrayOf(addRiderFaceTimer, passwordButtonTimer, statusUpdateAPITimer, retryOnBoardingTimer, deleteSpokenMessageTimer,
                fetchRiderFacesTimer, resetInvalidQRCMsgTimer, allowPushMessageTimer, hideRiderFaceTimer)) timer.cancel()
        // Cancelling a Timer also discards any task still scheduled on it.
        super.onDestroy()
    }

    /**
     * First run after 100 ms, then every TripListRefreshTime minutes; a value of 5 gives a 300000
     * ms period. A value of 0 makes scheduleAtFixedRate throw, and the catch turns that into a
     * toast.
     */
    internal fun fetchRidersFacesScheduler() {
        try {
            if (MyApplication.getInstance().sharedPrefManager.vehicle.isNotEmpty()) {
                if (fetchRiderFacesTimerTask != null) {
                    fetchRiderFacesTimerTask?.cancel()
                    fetchRiderFacesTimer.purge()
                }
                // Uses the package-level FetchRidersFacesTask, not the private inner class of the
                // same name declared below.
                val task = com.ralleren.ivo.ui.riderrecognition.FetchRidersFacesTask(this)
                fetchRiderFacesTimerTask = task
                fetchRiderFacesTimer.scheduleAtFixedRate(
                        task,
                        100,
                        MyApplication.getInstance().utils.TripListRefreshTime * 60000.toLong()
                )
            }
        } catch (e: Exception) {
            val msg = "[Exception in DetectorActivity:fetchRidersFacesScheduler]  [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
        }
    }

    /**
     * First run after two seconds, then every reportingTimer seconds; the callers here pass 10,
     * giving a 10000 ms period.
     */
    fun ivoStatusUpdateScheduler(reportingTimer: Long) {
        try {
            // Status updates are scheduled only when a vehicle is stored, as the face fetch is.
            if (MyApplication.getInstance().sharedPrefManager.vehicle.isNotEmpty()) {
                if (statusUpdateAPITimerTask != null) {
                    statusUpdateAPITimerTask?.cancel()
                    statusUpdateAPITimer.purge()
                }
                val task = IvoStatusUpdateTask(this)
                statusUpdateAPITimerTask = task
                statusUpdateAPITimer.scheduleAtFixedRate(
                        task, (2000).toLong(), (reportingTimer * 1000)
                )
            }
        } catch (e: Exception) {
            val msg = "[Exception in DetectorActivity:ivoStatusUpdateScheduler]  [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", msg)
        }
    }

    /**
     * Asks MyApplication for the rider list only while the screen is in front, reaching the
     * activity through this@DetectorActivity.
     */
    private inner class FetchRidersFacesTask internal constructor(detectorActivity: DetectorActivity) : TimerTask() {
        override fun run() {
            if (isAppOnFront) {
                MyApplication.getInstance().fetchRidersList(this@DetectorActivity)
            }
        }
    }

    /**
     * TimerTask.run executes on the Timer's own thread, so the rollout fetch is posted to the main
     * looper.
     */
    private inner class StatusUpdateTask internal constructor(private val act: DetectorActivity) : TimerTask() {
        override fun run() {
            val mainHandler = Handler(Looper.getMainLooper())
            val myRunnable = Runnable {
                MyApplication.getInstance().fetchRolloutList(act)
            }
            mainHandler.post(myRunnable)
        }
    }

    suspend fun deleteFacesFromDB(recognition : SimilarityClassifier.Recognition) : Int {
        try {
            // Returns 0 without deleting while the difference from the face's creation time is
            // under 12; otherwise returns what deleteFaceFromDb reports. Any exception also yields
            // 0.
            if(MyApplication.getInstance().utils.calculateDateTimeDifference(recognition.faceCreationTime, false) < 12) {
                return 0
            }
            return MyApplication.getInstance().utils.deleteFaceFromDb(this, recognition)
        }catch (e : Exception){
            MyApplication.getInstance().utils.showToast(this,"""[Exception in DetectorActivity:deleteFacesFromDB] [${e.localizedMessage}]""".trimIndent(),true,"DetectorActivity")
        }
        return 0
    }


    /**
     * Runs once the camera has a preview size and builds everything processImage reads: the
     * classifiers, the bitmaps, the transforms and the overlay callback.
     */
    override fun onPreviewSizeChosen(size: Size, rotation: Int) {
        try {
            val textSizePx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, resources.displayMetrics
            )

            borderedText = BorderedText(textSizePx)
            borderedText!!.setTypeface(Typeface.MONOSPACE)
            tracker = MultiBoxTracker(this)

            // If a model cannot be loaded the activity starts a fresh copy of itself through
            // triggerRebirth, while the rest of this method still runs in this instance.
            try {
                videoMaskDetectorClassifier =
                    TFFaceMaskDetectionModel.create(
                        assets,
                        TF_MASK_MODEL_FILE,
                        TF_MASK_LABELS_FILE,
                        TF_FACE_MASK_INPUT_SIZE
                )
                videoDetectorClassifier = TFFaceDetectionAPIModel.create(
                    assets,
                    TF_FACE_MODEL_FILE,
                    TF_OD_API_LABELS_FILE,
                    TF_FACE_INPUT_SIZE)
                staticImageDetectorClassifier = TFFaceDetectionAPIModel.create(
                    assets,
                    TF_FACE_MODEL_FILE,
                    TF_OD_API_LABELS_FILE,
                    TF_FACE_INPUT_SIZE)
            } catch (e: Exception) {
                MyApplication.getInstance().utils.writeLogFile("DetectorActivity","Classifier could not be initialized")
                triggerRebirth()
            }

            previewWidth = size.width
            previewHeight = size.height

            // For example rotation 90 with screen orientation 0 gives 90, so a 640 x 480 preview
            // gets a 480 x 640 upright target.
            sensorOrientation = rotation - getScreenOrientation()

            val targetW: Int
            val targetH: Int

            // A sideways sensor swaps the frame's width and height
            if (sensorOrientation!!  == 90 || sensorOrientation!! == 270) {
                targetW = previewHeight
                targetH = previewWidth
            } else {
                targetW = previewWidth
                targetH = previewHeight
            }
            // Half size in each dimension; for a 480 x 640 target, croppedBitmap is 240 x 320.
            val cropW = (targetW / 2.0).toInt()
            val cropH = (targetH / 2.0).toInt()

            rgbFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
            objectCroppedBitmap = Bitmap.createBitmap(TF_OBJECT_INPUT_SIZE, TF_OBJECT_INPUT_SIZE, Bitmap.Config.ARGB_8888)
            croppedBitmap = Bitmap.createBitmap(
                cropW, cropH,
                Bitmap.Config.ARGB_8888
            )

            portraitBmp = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
            faceBmp = Bitmap.createBitmap(TF_FACE_INPUT_SIZE, TF_FACE_INPUT_SIZE, Bitmap.Config.ARGB_8888)
            faceMaskBmp = Bitmap.createBitmap(TF_FACE_MASK_INPUT_SIZE, TF_FACE_MASK_INPUT_SIZE, Bitmap.Config.ARGB_8888)

            // Scales and rotates the full frame into the half-size crop; the matrix built next
            // inverts it for face boxes.
            frameToCropTransform =
                ImageUtils.getTransformationMatrix(
                    previewWidth, previewHeight,
                    cropW, cropH,
                    sensorOrientation!!,
                    MAINTAIN_ASPECT
                )

            cropToFrameTransform = Matrix()
            frameToCropTransform?.invert(cropToFrameTransform)

            // The QR overlay receives the upright target size so its graphics line up with
            // portraitBmp, on which scanQRC runs.
            graphicOverlayQRC!!.setImageSourceInfo(targetW, targetH, true)


            objectFrameToCropTransform =
                ImageUtils.getTransformationMatrix(
                    previewWidth, previewHeight,
                    TF_OBJECT_INPUT_SIZE, TF_OBJECT_INPUT_SIZE,
                    sensorOrientation!!,
                    MAINTAIN_ASPECT
                )

            objectCropToFrameTransform = Matrix()
            objectFrameToCropTransform?.invert(objectCropToFrameTransform)

            trackingOverlay = findViewById<View>(R.id.tracking_overlay) as OverlayView
            container = findViewById<View>(R.id.container) as FrameLayout

            // The overlay calls this on every redraw, and it marks the camera view as set up.
            trackingOverlay.addCallback(
                object : OverlayView.DrawCallback {
                    override fun drawCallback(canvas: Canvas?) {
                        tracker!!.draw(this@DetectorActivity, canvas)
                        isFragmentInitialized = true
                    }
                })
            // Gives the tracker the preview size and rotation it needs to map result boxes onto
            // the screen.
            tracker!!.setFrameConfiguration(previewWidth, previewHeight, sensorOrientation!!)
        }catch (e : Exception){
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity","""[Exception in DetectorActivity:onPreviewSizeChosen] [${e.localizedMessage}]""".trimIndent())
        }
        }

    /**
     * Scales by -1 about the bitmap centre on the chosen axis, so the copy is mirrored without
     * shifting; xFlip mirrors left-right and yFlip top-bottom.
     */
    private fun createFlippedBitmap(source: Bitmap, xFlip: Boolean, yFlip: Boolean): Bitmap {
        val matrix = Matrix()
        matrix.postScale(
            if (xFlip) -1f else 1f,
            if (yFlip) -1f else 1f,
            source.width / 2f,
            source.height / 2f
        )
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Runs for each camera frame. On the scan path it returns right after starting the
     * asynchronous scans, leaving updateResults to run once face detection results arrive, as
     * onFacesDetected does at its end; every other path calls updateResults here.
     */
    override fun processImage() {
        try {
            trackingOverlay.postInvalidate()

            // Copies the camera's RGB ints, with row stride previewWidth, into the reused frame
            // bitmap.
            rgbFrameBitmap.setPixels(getRgbBytes(), 0, previewWidth, 0, 0, previewWidth, previewHeight)
            //Mirror for Object Detection Frame
            objectCroppedBitmap?.let {
                // Each flip returns a new bitmap of the same size that replaces the field; the
                // crops flip left-right here, and the frame flips top-bottom just below before it
                // is drawn into them.
                objectCroppedBitmap = createFlippedBitmap(objectCroppedBitmap, true, false)
            }

            //Mirror for FaceDetection Cropped Frame
            croppedBitmap?.let {
                croppedBitmap = createFlippedBitmap(croppedBitmap, true, false)
            }

            //Mirror for Normal Frame
            rgbFrameBitmap?.let {
                rgbFrameBitmap = createFlippedBitmap(rgbFrameBitmap, false, true)
            }
            // Both crops are drawn from the flipped frame through their own transforms.
            Canvas(objectCroppedBitmap).drawBitmap(rgbFrameBitmap, objectFrameToCropTransform!!, null)
            Canvas(croppedBitmap).drawBitmap(rgbFrameBitmap, frameToCropTransform!!, null)

            val frameToPortraitTransform: Matrix
            // Maps the mirrored frame into portraitBmp. The same matrix goes to
            // FacesSuccessListener. If sensorOrientation is still null, the !! throws and the
            // catch below redraws the last results.
            frameToPortraitTransform = createTransform(
                rgbFrameBitmap.width, rgbFrameBitmap.height,
                portraitBmp.width,
                portraitBmp.height,
                sensorOrientation!!
            )
            val canvas = Canvas(portraitBmp)
            canvas.drawBitmap(rgbFrameBitmap, frameToPortraitTransform, null)

            // Rotation 0 because portraitBmp is already upright.
            val inputImage = InputImage.fromBitmap(portraitBmp, 0)

            // Faces are searched on the half-size crop; onFacesDetected maps their boxes back
            // using the transforms.
            val inputImageCroppedBitmap = InputImage.fromBitmap(croppedBitmap, 0)

            // Until a face fetch has ended, frames only redraw the previous results.
            if (facesPulledFromBackOffice) {
                if (settingsDialog != null && settingsDialog!!.isShowing) {
                    // while a dialog is open no new scan is started, only the current results are drawn
                } else if (vehicleDialog != null && vehicleDialog!!.isShowing) {
                } else if (addNewFaceDialog != null && addNewFaceDialog!!.isShowing) {
                } else if (tvStatus.visibility == View.GONE) {
                    // Cleared only when new scans start, so while a dialog is open the last
                    // results stay on screen.
                    croppedFaces.clear()
                    Log.d("MyFindings", "Clear Faces")
                    scanQRC(inputImage)
                    scanFaces(inputImageCroppedBitmap, frameToPortraitTransform)
                    // Returns without updateResults, leaving the frame release to the face
                    // detection result path.
                    return
                }
            }
            updateResults(croppedFaces)
        } catch (ex: Exception) {
            updateResults(croppedFaces)
            val myLog: String = """[Exception in DetectorActivity:processImage] [${ex.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", myLog)
        }
    }

    private fun scanFaces(image: InputImage, frameToPortraitTransform: Matrix) {
        try {
            val result = videoStreamFaceDetector?.process(image)
            // Detection runs asynchronously, and the listener receives this frame's portrait
            // transform together with the detected faces.
            result?.addOnSuccessListener(FacesSuccessListener(this, frameToPortraitTransform!!))
        } catch (ex: Exception) {
            updateResults(croppedFaces)
            val myLog: String = """[Exception in DetectorActivity:scanFaces] [${ex.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", myLog)
        }
    }

    private fun scanQRC(image: InputImage) {
        // Builds a new scanner client for every frame, looking only for QR and Aztec codes.
        // Results arrive later on the listener, which redraws the QR overlay and starts onboarding
        // for each readable code.
        try {
            // [START set_detector_options]
            val options = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_QR_CODE,
                    Barcode.FORMAT_AZTEC
                )
                .build()

            // [END set_detector_options]

            // [START get_detector_default]

            val scanner = BarcodeScanning.getClient(options)
            // [END get_detector_default]

            // [START run_detector]
            scanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        var objBarcodeGraphic: BarcodeGraphic
                        // Old QR graphics are removed once per result, even when no code is found.
                        graphicOverlayQRC!!.clearQRC()
                        for (barcode in barcodes) {
                            val bounds = barcode.boundingBox
                            val boundingBox = RectF(bounds)
                            objBarcodeGraphic = BarcodeGraphic(graphicOverlayQRC, barcode)
                            graphicOverlayQRC!!.addQRC(objBarcodeGraphic)
                            Log.d("BB", "QRC: $boundingBox")
                            val rawValue = barcode.rawValue
                            // Blank payloads are passed over silently; any other payload must be
                            // JSON or it reaches the invalid-QR message below.
                            if (rawValue != null && rawValue.isNotBlank()) {
                                var riderID = ""
                                var programId = ""
                                var confirmationNo = ""
                                var riderName = ""
                                var recognizedRider: RecognizedRider? = null
                                var result: SimilarityClassifier.Recognition? = null
                                try {
                                    // expected payload: {"RiderID":..., "ProgramID":..., "ConfirmationNo":..., "RiderName":...}
                                    riderID = if (JSONObject(rawValue).has("RiderID"))
                                        // A missing key gives an empty string rather than an
                                        // error, so only text that is not JSON throws.
                                        JSONObject(rawValue).getString("RiderID")
                                    else
                                        ""
                                    programId = if (JSONObject(rawValue).has("ProgramID"))
                                        JSONObject(rawValue).getString("ProgramID")
                                    else
                                        ""
                                    confirmationNo = if (JSONObject(rawValue).has("ConfirmationNo"))
                                        JSONObject(rawValue).getString("ConfirmationNo")
                                    else
                                        ""
                                    riderName = if (JSONObject(rawValue).has("RiderName"))
                                        JSONObject(rawValue).getString("RiderName")
                                    else
                                        ""
                                    // A rider ID of two characters or fewer counts as invalid:
                                    // "12" leads to the InvalidRiderId message, while "123" goes
                                    // on.
                                    if (riderID.length > 2) {
                                        // The three IDs are joined without a separator to key
                                        // MultiBoxTracker.recognizedRiders.
                                        val identificationKey: String = riderID+programId+confirmationNo

                                        recognizedRider = MultiBoxTracker.recognizedRiders[identificationKey]

                                        if (MultiBoxTracker.recognizedRiders.size != 0 && recognizedRider != null) {
                                            if (MyApplication.getInstance().utils.calculateDateTimeDifference(recognizedRider.recognitionTime, true) < 0) {
                                                // this rider is in debounce time
                                                continue
                                            }
                                        }
                                        // Confidence 1 and an empty box, since this recognition
                                        // comes from a QR code rather than a face.
                                        result = SimilarityClassifier.Recognition(riderID, riderName, "", 1f, RectF())
                                        result.programId = programId
                                        result.confirmationNo = confirmationNo
                                        var onbReqSentFlag: Boolean
                                        if (recognizedRider != null) {

                                            // Check whether an onboarding request was already sent for this rider.
                                            onbReqSentFlag = false
                                            // Scans every entry with the same riderKey and keeps
                                            // the flag of the last one seen.
                                            for (objList in MultiBoxTracker.recognizedRiders) {
                                                if (objList.value.riderKey == recognizedRider.riderKey) {
                                                    onbReqSentFlag = objList.value.onBoardingRequestSent
                                                }
                                            }
                                        } else {
                                            // A new rider's key is the current milliseconds
                                            // followed by the rider ID. The record is created with
                                            // onBoardingRequestSent true, so the next scan of the
                                            // same code finds the request already sent and does
                                            // not onboard again.
                                            val myRiderKey = System.currentTimeMillis().toString() + riderID
                                            val recognizedRiderTime = MyApplication.getInstance().utils.currentDataTime(0)
                                            recognizedRider = RecognizedRider(myRiderKey, confirmationNo, result, recognizedRiderTime,onBoardingRequestSent = true,false)
                                            onbReqSentFlag = false
                                        }

                                        if (!onbReqSentFlag) {
                                            val messageToSpeak2show = MyApplication.getInstance().utils.selectMessageFromVerbalList("Greeting", MyApplication.getInstance().utils.appLanguage, riderName, result)

                                            DetectorActivity.detectorActivity.messageToSpeak("", messageToSpeak2show, MyApplication.getInstance().utils.appLanguage)
                                            // Stored only when a request goes out, under the
                                            // joined key built above.
                                            MultiBoxTracker.recognizedRiders[identificationKey] = recognizedRider!!

                                            // Only the raw QR JSON, the rider ID and the key are
                                            // sent; the face fields stay empty, so no bottom face
                                            // slot is filled.
                                            onBoardingAPI("",
                                                rawValue, "", riderID, "", recognizedRider.riderKey, "", "")
                                            Log.d("scanBarcodes", "scanBarcodes:onBoardingAPI")
                                        }
                                        // Every parsed code ends in continue, so
                                        // invalidQRCMessage("", false) below runs only when
                                        // parsing threw.
                                        continue
                                    } else {
                                        invalidQRCMessage(riderID, true)
                                        continue
                                    }
                                } catch (e: Exception) {
                                    // an unreadable payload is reported by the message below
                                }

                                invalidQRCMessage("", false)
                            }
                        }
                    }
                    .addOnFailureListener(QrcFailureListener)
            // [END run_detector]
        } catch (ex: Exception) {
            updateResults(croppedFaces)
            val myLog: String = "[Exception in DetectorActivity:scanQRC]  [${ex.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", myLog)
        }
    }

    private fun invalidQRCMessage(riderID: String, isInvalidRiderId: Boolean) {
        try {
            // Speaks one invalid message, then stays silent until the reset timer clears
            // isSameQRC; with IVOReAttemptQRCScanTimer 5 the next message can play after 5000 ms.
            if (!isSameQRC) {
                isSameQRC = true
                val recognition = SimilarityClassifier.Recognition(riderID, "", "", 1F, RectF())
                val msg = if (isInvalidRiderId)
                    MyApplication.getInstance().utils.selectMessageFromVerbalList("InvalidRiderId", MyApplication.getInstance().utils.appLanguage, "", recognition)
                else
                    MyApplication.getInstance().utils.selectMessageFromVerbalList("invalidQRC", MyApplication.getInstance().utils.appLanguage, "", recognition)

                messageToSpeak("", msg, MyApplication.getInstance().utils.appLanguage)
                // The null check keeps a single reset pending; onPause nulls the field so a new
                // one can be scheduled after a resume.
                if (resetInvalidQRCMsgTimerTask == null) {
                    // Allow the same QR code message again once the re-attempt timer runs out
                    resetInvalidQRCMsgTimerTask = object : TimerTask() {
                        override fun run() {
                            isSameQRC = false
                            resetInvalidQRCMsgTimerTask = null
                        }
                    }
                    resetInvalidQRCMsgTimer.schedule(resetInvalidQRCMsgTimerTask, MyApplication.getInstance().utils.IVOReAttemptQRCScanTimer * 1000)
                }
            }
        } catch (ex: Exception) {
            val exception =
                ("[Exception in DetectorActivity:invalidQRCMessage]  [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, exception, true, "DetectorActivity")
        }
    }

    /**
     * Portrait asks for 640 x 480; any other orientation asks for the size getScreenWidthHeight
     * reports.
     */
    override val desiredPreviewFrameSize: Size
        get() = if (MyApplication.getInstance().utils.getDeviceOrientation(this) == Configuration.ORIENTATION_PORTRAIT)
            DESIRED_PREVIEW_SIZE
        else
            MyApplication.getInstance().utils.getScreenWidthHeight(this)

    /**
     * With a rotation, moves the source centre to the origin, rotates, then moves the origin to
     * the destination centre: 640 x 480 rotated 90 into 480 x 640 maps the centre (320, 240) to
     * (240, 320). With rotation 0 it returns the identity and does not scale, which fits because
     * portraitBmp then has the frame's own size.
     */
    private fun createTransform(
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int,
        applyRotation: Int
    ): Matrix {
        val matrix = Matrix()
        try {
            if (applyRotation != 0) {
                // Translate so center of image is at origin.
                matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f)

                // Rotate around origin.
                matrix.postRotate(applyRotation.toFloat())
            }
            if (applyRotation != 0) {

                // Translate back from origin centered reference to destination frame.
                matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f)
            }
        } catch (ex: Exception) {
            val exception = "Exception in DetectorActivity:createTransform: " + ex.localizedMessage
            MyApplication.getInstance().utils.showToast(this, exception, true, "DetectorActivity")
        }

        return matrix
    }

    fun updateActivationStatus(statusMessage: String) {
        try {
            tvStatus.text = statusMessage
                .plus("\n")
                .plus("IMEI: ").plus(Utils.DEVICE_ID)
            // tvStatus shows only while activation is required, and processImage starts no scans
            // while it shows; the status message is spoken as well.
            if (MyApplication.getInstance().utils.isActivationRequired) {
                tvStatus.visibility = View.VISIBLE
                messageToSpeak(
                    "",
                    statusMessage,
                    MyApplication.getInstance().utils.appLanguage
                )
            } else {
                tvStatus.visibility = View.GONE
            }
        } catch (ex: Exception) {
            val exception =
                ("[Exception in DetectorActivity:updateActivationStatus] [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.writeLogFile("ActivationStatusUpdate", exception)
        }
    }

    fun downloadNewApp(appLink: String) {
        try {
            // Once the update is downloaded it only announces that; messageToSpeak skips a text it
            // spoke recently, so repeated status replies do not repeat the announcement until the
            // spoken entry expires.
            if (MyApplication.getInstance().utils.isLatestAppDownloaded) {
                detectorActivity.messageToSpeak(
                    "",
                    MyApplication.getInstance().utils.selectMessageFromVerbalList(
                        "AppUpdateDownloaded",
                        MyApplication.getInstance().utils.appLanguage,
                        "",
                        SimilarityClassifier.Recognition("", "", "", 1F, RectF())
                    ),
                    MyApplication.getInstance().utils.appLanguage
                )
            } else {
                // A link not ending in ".apk" is ignored.
                if (appLink.endsWith(".apk"))
                    DownloadFile(this).execute(appLink)
            }
        } catch (ex: Exception) {
            isIvoAppUpdating = false
            val exception =
                ("[Exception in DetectorActivity:downloadNewApp] [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, exception, true, "DownloadApp")
        }
    }

    fun handShakeApi() {
        try {
            // Sends affiliate, location, device and vehicle data and leaves the reply to
            // HandShakeApiObserver.
            val body = HandShakeRequest(
                Utils.AFF_ID,
                "9.5",
                gpsTracker?.currentLatitude.toString(),
                gpsTracker!!.addressLine,
                gpsTracker!!.currentLongitude.toString(),
                "",
                Utils.DEVICE_ID,
                MyApplication.getInstance().utils.getDeviceName(),
                MyApplication.getInstance().FcmTokenId,
                MyApplication.getInstance().sharedPrefManager.vehicle
            )
            MyApplication.getInstance().utils.writeLogFile("HandShakeAPI", body.toString())
            viewModel.handShakeAPI(body).observe(this, HandShakeApiObserver(this))
        } catch (ex: Exception) {
            // Retry the handshake after five seconds
            lifecycleScope.launch {
                // Any exception, such as gpsTracker still being null, schedules another attempt
                // five seconds later; attempts repeat until one gets past the request building or
                // lifecycleScope is cancelled with the activity.
                delay(5000)
                handShakeApi()
            }
            val exception =
                ("[Exception in DetectorActivity:handShakeApi] [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, exception, true, "HandShakeAPI")
        }
    }

    fun getAffiliates(justListRequired: Boolean) {
        try {
            MyApplication.getInstance().utils.writeLogFile("AffiliatesAPI", "Request : ${Utils.AFF_ID}")
            viewModel.fetchAffiliates(Utils.AFF_ID)
                .observe(this, Observer { resource: Resource<AffiliatesResponse>? ->
                    if (resource != null) {
                        when (resource.status) {
                            Status.SUCCESS -> {
                                progressBar.visibility = View.GONE
                                val response = resource.data
                                if (response != null) {
                                    // The list is rebuilt from scratch on every success.
                                    affiliateList.clear()
                                    if (response.familyList.isNotEmpty()) {
                                        for (i in response.familyList.indices) {
                                            val temp = Affiliate()
                                            temp.affiliateName = response.familyList[i].affiliateName
                                            temp.affiliateID =
                                                response.familyList[i].iAffiliateID.toString()
                                            temp.familyOwner = response.familyList[i].isFamilyOwner
                                            temp.familyOwnerID =
                                                response.familyList[i].iFamilyOwnerID.toString()
                                            affiliateList.add(temp)
                                        }
                                    }
                                    // justListRequired only refreshes the list. Otherwise several
                                    // affiliates with none saved open the picker, exactly one is
                                    // saved and setup continues, and anything else, including
                                    // several affiliates when one is already saved, shows the
                                    // error toast.
                                    if (!justListRequired) {
                                            if (MyApplication.getInstance().sharedPrefManager.selectedAffiliate.affiliateID == "-1" && affiliateList.size > 1)
                                                showAffiliateSelectionDialog(false)
                                            else if (affiliateList.size == 1) {
                                                MyApplication.getInstance().sharedPrefManager.saveAffiliate(
                                                    affiliateList[0]
                                                )
                                                Utils.AFF_ID = affiliateList[0].affiliateID
                                                basicInitialization()
                                            } else
                                                Toasty.error(
                                                    this,
                                                    "No Affiliate found",
                                                    Toasty.LENGTH_LONG,
                                                    true
                                                ).show()
                                    }
                                    MyApplication.getInstance().utils.writeLogFile(
                                        "AffiliatesAPI",
                                        "Response: $response"
                                    )
                                }
                            }
                            Status.ERROR -> {
                                progressBar.visibility = View.GONE
                                MyApplication.getInstance().utils.writeLogFile(
                                    "AffiliatesAPI",
                                    resource.message.toString()
                                )
                                Toasty.error(
                                    this,
                                    "Error in AffiliatesAPI :" + resource.message,
                                    Toasty.LENGTH_LONG,
                                    true
                                ).show()
                            }
                            Status.LOADING -> progressBar.visibility = View.VISIBLE
                        }
                    }
                })
        } catch (ex: Exception) {
            val exception =
                ("[Exception in DetectorActivity:getAffiliates] [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, exception, true, "AffiliatesAPI")
        }
    }

    /**
     * Serves both QR onboarding, with raw JSON and no face, and unknown-face onboarding, with face
     * base64, side and unknown face ID. A non-empty face is first shown in a bottom slot tagged
     * with riderKey.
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
                MyApplication.getInstance().sharedPrefManager.vehicle,
                riderKey,
                unknownFaceId,
                faceBase64,
                gpsTracker!!.currentLatitude.toString(),
                gpsTracker!!.currentLongitude.toString(),
                faceSide
            )
            MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", request.toString())
            Log.d("onBoardingAPI", request.toString())
            if (faceBase64.isNotEmpty()) {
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

            // Uses the package-level OnBoardingObserver, not the private nested class of the same
            // name declared below.
            viewModel.autoOnBoardingAPI(request).observe(this, com.ralleren.ivo.ui.riderrecognition.OnBoardingObserver(this))
        } catch (exception: Exception) {
            // Cleared so the next unknown face can try again, and all bottom slots are hidden.
            isOnBoardingInProcess = false
            updateBottomFaces(true, ivFace1, "", "")
            val exMsg =
                ("[Exception in DetectorActivity:onBoardingApi] [" + exception.localizedMessage + "]").trimIndent()

            runOnUiThread {
                progressBar.visibility = View.GONE
                MyApplication.getInstance().utils.showToast(this, exMsg, true, "onBoardingAPI")
            }
        }
    }

    /**
     * Reports ONLINE status with the location; the reply sets the face refresh period in minutes
     * and whether activation is required, and may start an app download.
     */
    internal fun statusUpdateApi() {
        try {
            val request = StatusUpdateRequest(
                "9.5",
                gpsTracker!!.currentLatitude.toString(), gpsTracker!!.currentLongitude.toString(),
                gpsTracker!!.addressLine, Utils.DEVICE_ID, "ONLINE"
            )
            MyApplication.getInstance().utils.writeLogFile("StatusUpdateAPI", request.toString())

            viewModel.ivoStatusUpdateAPI(request).observe(this) {
                when (it?.status) {

                    Status.SUCCESS -> {
                        progressBar.visibility = View.GONE
                        it.data?.apply {
                            // The new period applies the next time fetchRidersFacesScheduler
                            // schedules; a task already running keeps its old period.
                            MyApplication.getInstance().utils.TripListRefreshTime =
                                tripListRefreshTimeInMins.toLong()
                            MyApplication.getInstance().utils.isActivationRequired = isActivationRequired

                            updateActivationStatus(responseMessage)

                            if (bIsLatestAppAvailableForDownload && !iVOAppDownloadLink.isEmpty()) {
                                downloadNewApp(iVOAppDownloadLink)
                            }

                            MyApplication.getInstance().utils.writeLogFile(
                                "StatusUpdateAPI",
                                this.toString()
                            )
                        }
                    }

                    Status.ERROR -> {
                        progressBar.visibility = View.GONE
                        MyApplication.getInstance().utils.writeLogFile(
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
                    null -> {}
                }
            }
        } catch (e: Exception) {
            val exMsg =
                ("[Exception in DetectorActivity:statusUpdateApi] [" + e.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.writeLogFile("StatusUpdateAPI", exMsg)
        }
    }

    internal fun registerRiderFaceApi(riderFace: String, recognition: SimilarityClassifier.Recognition) {
        try {
            val request = RegisterRiderRequest(
                "access_android", "9.5", "true",
                riderFace, MyApplication.getInstance().utils.appLanguage, recognition.riderId, recognition.programId
            )

            MyApplication.getInstance().utils.writeLogFile("RegisterRiderFaceAPI", request.toString())

            viewModel.registerRiderFaceApi(request).observe(this) {
                when (it?.status) {
                    Status.SUCCESS -> {
                        progressBar.visibility = View.GONE
                        it.data?.apply {
                            // A responseCode of 0 means success; both outcomes are only logged and
                            // shown, and no local face data changes.
                            if (responseCode == 0) {
                                MyApplication.getInstance().utils.writeLogFile(
                                    "RegisterRiderFaceAPI",
                                    "$responseMessage\n"
                                )
                                Toasty.success(
                                    this@DetectorActivity, responseMessage,
                                    Toasty.LENGTH_LONG, true
                                ).show()


                            } else {
                                MyApplication.getInstance().utils.writeLogFile(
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
                        MyApplication.getInstance().utils.showToast(
                            this@DetectorActivity,
                            it.message.toString(), true, "RegisterRiderFaceAPI"
                        )
                    }
                    Status.LOADING -> {
                        progressBar.visibility = View.VISIBLE
                    }
                    null -> {}
                }
            }
        } catch (e: Exception) {
            val exMsg = ("[Exception in DetectorActivity:registerRiderFaceApi:] [" + e.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.writeLogFile("RegisterRiderFaceAPI", exMsg)
        }
    }

    internal fun fetchRiderFacesVehicleBasedApi() {
        try {
            val request = RiderFacesVehicleBasedRequest(
                Utils.AFF_ID,
                Utils.appRefreshFirstTime.toString(),
                Utils.DEVICE_ID,
                MyApplication.getInstance().sharedPrefManager.vehicle
            )

            MyApplication.getInstance().utils.writeLogFile(
                "RiderFacesVehicleBasedAPI",
                request.toString()
            )
            tvFetchRiderFaces.visibility = View.VISIBLE
            // The reply goes to RiderFacesObserver with the fetch label shown. On an exception
            // scanning is allowed again and the refresh flag is cleared, so a later refresh can
            // retry.
            viewModel.fetchRiderFacesVehicleBasedApi(request).observe(
                this,
                RiderFacesObserver(this)
            )
        } catch (e: Exception) {
            facesPulledFromBackOffice = true
            isRefreshFacesInProgress = false
            val exMsg =
                ("[Exception in DetectorActivity:fetchRiderFacesVehicleBasedApi:] [" + e.localizedMessage + "]").trimIndent()
            runOnUiThread {
                progressBar.visibility = View.GONE
                MyApplication.getInstance().utils.showToast(this, exMsg, true, "RiderFacesVehicleBasedAPI")
            }

        }

    }

    internal fun fetchRiderFacesIndexBasedApi() {
        try {
            val request = RiderFacesIndexBasedRequest(allFacesIndex.toString())

            MyApplication.getInstance().utils.writeLogFile("RiderFacesIndexBasedAPI", request.toString())
            // Only the first call pauses scanning and marks a refresh as running; later pages
            // reuse those flags as they are.
            if (facesUpdateFirstTime) {
                tvFetchRiderFaces.visibility = View.VISIBLE
                facesUpdateFirstTime = false
                facesPulledFromBackOffice = false
                isRefreshFacesInProgress = true
            }
            viewModel.fetchRiderFacesIndexBasedApi(request)
                .observe(this, RiderFacesIndexObserver(this))

        } catch (e: Exception) {
            // On an exception scanning resumes and the refresh flag clears, so a later refresh can
            // retry from the same allFacesIndex.
            facesPulledFromBackOffice = true
            isRefreshFacesInProgress = false
            val exMsg =
                ("[Exception in DetectorActivity:fetchRiderFacesIndexBasedApi:] [" + e.localizedMessage + "]").trimIndent()
            runOnUiThread {
                progressBar.visibility = View.GONE
                tvFetchRiderFaces.visibility = View.GONE
                MyApplication.getInstance().utils.showToast(this, exMsg, true, "RiderFacesIndexBasedAPI")
            }

        }

    }

    internal fun getRiderData(riderID: String, programId: String, confirmationNo: String): SimilarityClassifier.Recognition? {
        try {
            // Linear search under the list's lock for an exact match on all three IDs; returns the
            // first match, or null when there is none or the search throws.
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
            MyApplication.getInstance().utils.showToast(this, exMsg, true, "StatusUpdateAPI")
        }
        return null
    }

    /**
     * Reads the face id of the last face stored in SQLite; 0 when none is stored or the id is not
     * a number.
     */
    fun readLastFaceId(): Int {
        // runBlocking holds the calling thread until the query returns, and all faces are loaded
        // only to read the last in the order the DAO returns them.
        val riderFaces = runBlocking { AppDataBase.getInstance(this@DetectorActivity).riderFaceDao().getAllRiderFaces() }
        return riderFaces?.lastOrNull()?.faceId?.toIntOrNull() ?: 0
    }

    /**
     * Brings a face bitmap to the TF_FACE_INPUT_SIZE x TF_FACE_INPUT_SIZE input of the classifier.
     * A null bitmap throws.
     */
    fun getCroppedBitmap(bitmap: Bitmap?): Bitmap {
        return Bitmap.createScaledBitmap(bitmap!!, TF_FACE_INPUT_SIZE, TF_FACE_INPUT_SIZE, true)
    }

    /**
     * Stores the recognition in SQLite through Utils.saveFaceInLocalDb, in the activity's
     * lifecycle scope.
     */
    fun insertRiderIntoSQLite(recognition: SimilarityClassifier.Recognition) {
        // launch returns at once, so the face may not be saved yet when the caller moves on;
        // lifecycleScope runs it on the main dispatcher and cancels it when the activity is
        // destroyed.
        lifecycleScope.launch {
            MyApplication.getInstance().utils.saveFaceInLocalDb(this@DetectorActivity, recognition)
        }
    }

    /**
     * Puts the three bottom face slots back to their starting state, with no rider key and no
     * image.
     */
    fun initViews() {
        // Only tag and image are cleared; visibility is left to updateBottomFaces.
        for (ivFace in arrayOf(ivFace1, ivFace2, ivFace3)) {
            ivFace.tag = null
            ivFace.setImageDrawable(null)
        }
    }

    /**
     * Saves every face of a successful reply in SQLite and then lets scanning resume. Non-zero
     * codes and errors also end the refresh, so the next one can start.
     */
    private class FetchRiderFacesVehicleBasedObserver(private val detectorActivity: DetectorActivity) :
        Observer<Resource<RiderFacesVehicleBasedResponse>> {

        override fun onChanged(value: Resource<RiderFacesVehicleBasedResponse>) {

            when (value?.status) {
                Status.SUCCESS -> {
                    // Cleared on any success, so the next request reports that this is no longer
                    // the first refresh.
                    Utils.appRefreshFirstTime = false
                    if (value.data!!.responseCode == 0) {
                        detectorActivity.runOnUiThread {
                            detectorActivity.progressBar.visibility = View.GONE
                            MyApplication.getInstance().sharedPrefManager.saveFaceDataCount(value.data.faceDataCount)
                        }
                        MyApplication.getInstance().utils.writeLogFile(
                            "RiderFacesVehicleBasedAPI",
                            value.message.toString()
                        )

                        MyApplication.getInstance().utils.writeLogFile(
                            "RiderFacesVehicleBasedAPI",
                            value.data.toString()
                        )
                        for (data in value.data.faceSearchInfoList) {
                            if (data.faceBase64.isNotEmpty()) {
                                // Read once per face, before that face is saved, and passed as the
                                // Recognition's last constructor argument.
                                val lastFaceID: Int = detectorActivity.readLastFaceId()
                                detectorActivity.readLastFaceId()

                                val frameBitmap: Bitmap? =
                                    MyApplication.getInstance().utils.convertBase64ToBitmap(data.faceBase64)
                                try {
                                    val scaledFace = detectorActivity.getCroppedBitmap(frameBitmap)

                                    val label = data.faceId.toString()

                                    // Distance -1 marks a stored face rather than a live match;
                                    // the label is the face ID as text.
                                    val result = SimilarityClassifier.Recognition(
                                        label, "", -1f, scaledFace,
                                        data.faceBase64, data.faceId, data.riderId, data.programId,
                                        data.confirmationNo, data.totalOnBoardedCount, lastFaceID
                                    )

                                    detectorActivity.insertRiderIntoSQLite(result)

                                } catch (exception: Exception) {

                                    val exMsg =
                                        "[Error in DetectorActivity:QRCodeResultFoundObserver:] [" + exception.localizedMessage + "]"
                                    MyApplication.getInstance().utils.showToast(
                                        detectorActivity,
                                        exMsg,
                                        true,
                                        ""
                                    )
                                }

                            }
                        }

                        // Set even when some faces failed to decode, because each failure is
                        // caught for its own face.
                        detectorActivity.facesPulledFromBackOffice = true
                        detectorActivity.isRefreshFacesInProgress = false
                    } else {

                        detectorActivity.runOnUiThread {
                            detectorActivity.progressBar.visibility = View.GONE
                            detectorActivity.tvFetchRiderFaces.visibility = View.GONE
                            MyApplication.getInstance().utils.showToast(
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
                        MyApplication.getInstance().utils.showToast(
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
                null -> {}
            }
        }
    }

    /**
     * Saves each page's faces, then either requests the next page or, when sortedIndex is
     * negative, ends the refresh and lets scanning resume.
     */
    class FetchRiderFacesIndexBasedObserver(private val detectorActivity: DetectorActivity) :
        Observer<Resource<RiderFacesIndexBasedResponse>> {

        override fun onChanged(value: Resource<RiderFacesIndexBasedResponse>) {

            when (value?.status) {
                Status.SUCCESS -> {
                    if (value.data!!.responseCode == 0) {
                        detectorActivity.progressBar.visibility = View.GONE
                        MyApplication.getInstance().utils.writeLogFile(
                            "RiderFacesIndexBasedAPI",
                            value.message.toString()
                        )

                        MyApplication.getInstance().utils.writeLogFile(
                            "RiderFacesIndexBasedAPI",
                            value.data.toString()
                        )
                        // The count is saved only on refreshes after the first, and only when the
                        // server sends a value of 0 or more.
                        if (!Utils.appRefreshFirstTime) {
                            if (value.data.latestOnboardedFaceCount > -1) {
                                MyApplication.getInstance().sharedPrefManager.saveFaceDataCount(value.data.latestOnboardedFaceCount)
                            }
                        }
                        // Cleared after the check above, so from the second page onward the count
                        // is saved.
                        Utils.appRefreshFirstTime = false
                        for (data in value.data.faceSearchInfoList) {
                            if (data.faceBase64.isNotEmpty()) {
                                val frameBitmap: Bitmap? =
                                    MyApplication.getInstance().utils.convertBase64ToBitmap(data.faceBase64)
                                try {
                                    var scaledFace = detectorActivity.getCroppedBitmap(frameBitmap)

                                    val label = data.faceId.toString()
                                    val result = SimilarityClassifier.Recognition(
                                        label, "", -1f, scaledFace,
                                        data.faceBase64, data.faceId, data.riderId, data.programId,
                                        data.confirmationNo, data.totalOnBoardedCount, data.featureVector
                                    )

                                    detectorActivity.insertRiderIntoSQLite(result)

                                } catch (exception: Exception) {

                                    val exMsg =
                                        "[Error in DetectorActivity:QRCodeResultFoundObserver:] [" + exception.localizedMessage + "]"
                                    MyApplication.getInstance().utils.showToast(
                                        detectorActivity,
                                        exMsg,
                                        true,
                                        ""
                                    )
                                }

                            }
                        }

                        MyApplication.getInstance().utils.writeLogFile(
                            "RiderFacesIndexBasedAPI",
                            value.data.sortedIndex.toString()
                        )


                        // A non-negative index means more faces remain; fetch the next page
                        if (value.data.sortedIndex >= 0) {
                            // A returned sortedIndex of 40 asks for page 41 next, and -1 ends the
                            // loop.
                            detectorActivity.allFacesIndex = value.data.sortedIndex + 1
                            detectorActivity.fetchRiderFacesIndexBasedApi()
                        } else {
                            detectorActivity.facesPulledFromBackOffice = true
                            detectorActivity.isRefreshFacesInProgress = false

                            detectorActivity.tvFetchRiderFaces.visibility = View.GONE
                        }

                    } else {
                        detectorActivity.runOnUiThread {
                            detectorActivity.progressBar.visibility = View.GONE
                            detectorActivity.tvFetchRiderFaces.visibility = View.GONE
                        }


                        MyApplication.getInstance().utils.showToast(
                            detectorActivity,
                            value.data.responseMessage,
                            true,
                            "RiderFacesIndexBasedAPI"
                        )

                        detectorActivity.facesPulledFromBackOffice = true
                        detectorActivity.isRefreshFacesInProgress = false
                    }
                }
                Status.ERROR -> {
                    detectorActivity.facesPulledFromBackOffice = true
                    detectorActivity.runOnUiThread {
                        detectorActivity.isRefreshFacesInProgress = false
                        detectorActivity.progressBar.visibility = View.GONE
                        detectorActivity.tvFetchRiderFaces.visibility = View.GONE

                    }
                    MyApplication.getInstance().utils.showToast(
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
                null -> {}
            }
        }
    }

    /**
     * On success it speaks the reply and shows the confirmation dialog; on a non-zero code or an
     * error it clears the onboarding flag and resets all three bottom slots.
     */
    private class OnBoardingObserver(private val detectorActivity: DetectorActivity) :
        Observer<Resource<OnBoardingResponse>> {

        override fun onChanged(value: Resource<OnBoardingResponse>) {

            when (value?.status) {
                Status.SUCCESS -> {
                    detectorActivity.progressBar.visibility = View.GONE
                    if (value.data!!.responseCode == 0) {
                        // Either speech callback clears isOnBoardingInProcess, refreshes status
                        // and shows the confirmation; the dialog is also shown straight away
                        // below.
                        MyApplication.getInstance().utils.speakText(object : TTSListener {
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

                        }, value.data!!.responseMessage, TextToSpeech.QUEUE_ADD)

                        detectorActivity.runOnUiThread {
                            ConfirmOnBoardingCustomDialog(detectorActivity).show(
                                value.data.responseMessage,
                                ""
                            )
                        }
                    } else {
                        // The failure path hides all three slots and clears their tags and images,
                        // so no face from a failed request stays on screen.
                        detectorActivity.runOnUiThread {
                            detectorActivity.isOnBoardingInProcess = false
                            MyApplication.getInstance().utils.showToast(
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
                        MyApplication.getInstance().utils.showToast(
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
                null -> {}
            }
        }
    }

    fun updateBottomFaces(forceHide: Boolean, ivFace: ImageView, riderKey: String, faceBase64: String
    ) {
        try {
            // forceHide hides all three slots and ignores the other arguments; otherwise the given
            // slot shows the decoded face and carries riderKey as its tag. The show path touches
            // views directly, so it must run on the UI thread.
            if (forceHide) {
                runOnUiThread {
                    ivFace1.visibility = View.GONE
                    ivFace2.visibility = View.GONE
                    ivFace3.visibility = View.GONE
                }
            } else {
                ivFace.visibility = View.VISIBLE
                ivFace.tag = riderKey
                ivFace.setImageBitmap(
                    MyApplication.getInstance().utils.convertBase64ToBitmap(
                        faceBase64
                    )
                )
            }
        } catch (e: java.lang.Exception) {
            val exceptionMessage =
                """[Exception in DetectorActivity:updateBottomFaces] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile(
                "updateBottomFaces",
                exceptionMessage,
            )
        }
    }

    fun riderImageFromBackOfficeProcessing(
        recognition: SimilarityClassifier.Recognition,
        riderImage: Bitmap,
        threadName: String,
        faceDirection: FaceDirection,
        shallSignal: Boolean
    ) {
        try {
            // The embedding work runs on a named thread so it shows up by name in logs and thread
            // dumps.
            val processRiderImage = Thread(
                {
                    cropFaceAndCreateEmbedding(
                        recognition,
                        riderImage,
                        faceDirection,
                        shallSignal
                    )
                },
                threadName
            )

            processRiderImage.start()

            // Wait for the embedding thread to signal, at most 2 seconds
            lock.withLock {
                // await releases the lock while waiting and returns false on timeout; a timeout
                // and a signal both go on the same way.
                condition.await(2, TimeUnit.SECONDS)
            }

            Log.d("ThreadLocking", System.currentTimeMillis().toString() + " - Released")

        } catch (e: java.lang.Exception) {
            val exceptionMessage =
                "[Exception in DetectorActivity:riderImageFromBackOfficeProcessing] [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile(
                "RiderFacesVehicleBasedAPI",
                exceptionMessage
            )
        }
    }

    /**
     * Detects the face in a back-office photo, crops and scales it to the model input and stores
     * it with its embedding under the given direction. Only FRONT also registers the rider for
     * live matching and updates the back-office copy.
     */
    private fun cropFaceAndCreateEmbedding(
        recognition: SimilarityClassifier.Recognition,
        riderImage: Bitmap,
        faceDirection: FaceDirection,
        shallSignal: Boolean
    ) {
        try {
            val image = InputImage.fromBitmap(riderImage, 0)

            // The listener runs later on the main thread, after this method has returned, so the
            // catch below covers only starting the detection.
            staticImageFaceDetector?.process(image)
                ?.addOnSuccessListener { faces ->

                    // Task completed successfully
                    if (faces.isEmpty()) {
                        Log.d("FacesBB", "${recognition.riderId} No Face found")

                        // With no face found nothing is stored, and the waiting caller is
                        // released.
                        if (shallSignal) {
                            lock.withLock {
                                condition.signal()
                            }
                        }

                        return@addOnSuccessListener
                    } else {
                        // Only the first detected face is cropped.
                        val croppedFace: Bitmap = getFaceFromImage(faces, riderImage)

                        val finalFace =
                            Bitmap.createScaledBitmap(croppedFace, TF_FACE_INPUT_SIZE, TF_FACE_INPUT_SIZE, true)

                        when (faceDirection) {

                            FaceDirection.FRONT -> {
                                recognition.straightFaceBitmap = finalFace

                                recognition.faceBase64 =
                                    MyApplication.getInstance().utils.convertBitmapToBase64(
                                        finalFace
                                    )

                                // An embedding already on the recognition is kept; only a missing
                                // one is computed.
                                if (recognition.extra == null) {
                                    recognition.extra =
                                        staticImageDetectorClassifier.createEmbeddings(
                                            finalFace,
                                            recognition
                                        )
                                }

                                // Registered into the live classifier so onFacesDetected can match
                                // this rider.
                                videoDetectorClassifier.register(
                                    recognition
                                )
                                // The copy of the back-office riders keeps one entry per trip, as
                                // the classifier does.
                                synchronized(riderListFromBackOffice) {
                                    riderListFromBackOffice.removeAll { it.riderId == recognition.riderId && it.programId == recognition.programId && it.confirmationNo == recognition.confirmationNo }
                                    riderListFromBackOffice.add(recognition)
                                }
                            }

                            // Side views get their own image and embedding fields; none of them
                            // touches the live classifier.
                            FaceDirection.LEFT -> {
                                recognition.faceLeftImage = finalFace
                                recognition.leftFaceEmbedding =
                                    staticImageDetectorClassifier.createEmbeddings(
                                        finalFace,
                                        recognition
                                    )
                            }

                            FaceDirection.RIGHT -> {
                                recognition.faceRightImage = finalFace
                                recognition.rightFaceEmbedding =
                                    staticImageDetectorClassifier.createEmbeddings(
                                        finalFace,
                                        recognition
                                    )
                            }

                            FaceDirection.UP -> {
                                recognition.faceUpImage = finalFace
                                recognition.faceUpEmbedding =
                                    staticImageDetectorClassifier.createEmbeddings(
                                        finalFace,
                                        recognition
                                    )
                            }

                            FaceDirection.DOWN -> {
                                recognition.faceDownImage = finalFace
                                recognition.faceDownEmbedding =
                                    staticImageDetectorClassifier.createEmbeddings(
                                        finalFace,
                                        recognition
                                    )
                            }

                            else -> {}
                        }

                        if (shallSignal) {
                            lock.withLock {
                                condition.signal()
                            }
                        }
                    }
                }
        } catch (e: java.lang.Exception) {
            // Signalled here as well, so the waiting caller is released at once when detection
            // cannot start.
            if (shallSignal) {
                lock.withLock {
                    condition.signal()
                }
            }

            val exceptionMessage =
                "Exception in DetectorActivity:cropFaceAndCreateEmbedding: " + e.localizedMessage
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", exceptionMessage)
        }
    }

    fun deleteSpokenMessage(trackingId: String) {
        try {
            val iterator = spokenMessages.iterator()

            while (iterator.hasNext()) {
                val obj: SpokenMessage? = iterator.next()

                if (obj != null) {
                    // spokenTime is set in the future by messageToSpeak, so a difference of 0 or
                    // more means that time has been reached and the entry has expired. A non-empty
                    // trackingId also removes that face's messages early; the iterator's remove
                    // lets entries go during the loop.
                    if (MyApplication.getInstance().utils.calculateDateTimeDifference(
                            obj.spokenTime, true
                        ) >= 0
                    ) {
                        iterator.remove()

                    } else if (trackingId.isNotEmpty() && trackingId == obj.trackingId) {
                        iterator.remove()
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "TTS",
                "Exception in DetectorActivity:deleteSpokenMessage: " + e.localizedMessage
            )
        }
    }

    /**
     * Restarts the housekeeping task: first run after 3000 ms, then every 3000 ms.
     */
    private fun checkSpokenMessageToRemove() {
        try {
            if (deleteSpokenMessageTimerTask != null) {
                deleteSpokenMessageTimerTask!!.cancel()
                deleteSpokenMessageTimer.purge()
            }
            deleteSpokenMessageTimerTask = object : TimerTask() {
                override fun run() {
                    deleteSpokenMessage("")
                    deleteUnknownRider()
                    recognitionTableEntry(false)
                }
            }

            // The task also drops expired unknown riders and writes the hourly recognition line.
            deleteSpokenMessageTimer.scheduleAtFixedRate(
                deleteSpokenMessageTimerTask,
                3000,
                3000
            )

        } catch (e: java.lang.Exception) {
            val exceptionMessage =
                "[Exception in DetectorActivity:checkSpokenMessageToRemove] [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.showToast(
                this,
                exceptionMessage,
                true,
                "DetectorActivity"
            )
        }
    }

    private fun isSpokenMessage(messageToSpeak: String): Boolean {
        var isSpokenMsg = false

        try {
            for (obj in spokenMessages) {
                // Compared with the full text including any # or ^ suffix, so the same sentence
                // with another tracking ID counts as new.
                if (messageToSpeak == obj.message) {
                    isSpokenMsg = true
                    break
                }
            }

        } catch (e: java.lang.Exception) {
            isSpokenMsg = false
            MyApplication.getInstance().utils.writeLogFile(
                "TTS",
                "Exception in DetectorActivity:isSpokenMessage: " + e.localizedMessage
            )
        }

        return isSpokenMsg
    }

    fun messageToSpeak(trackingId: String, message: String, language: String) {
        try {
            messageToSpeak = message
            // Only the part before the first # and then before the first ^ is spoken, while the
            // whole message is kept for the duplicate check: "Hello^17" speaks "Hello" and stores
            // "Hello^17".
            if (messageToSpeak.contains("#")) {
                messageToSpeak = messageToSpeak.split("#")[0]
            }
            if (messageToSpeak.contains("^")) {
                messageToSpeak = messageToSpeak.split("^")[0]
            }

            if (!isSpokenMessage(message)) {
                // The expiry is the current time shifted by SpokenMessageToRemove; once the
                // housekeeping task removes the entry, the same text can be spoken again.
                spokenMessages.add(
                    SpokenMessage(
                        trackingId, message,
                        MyApplication.getInstance().utils.currentDataTime(
                            MyApplication.getInstance().utils.SpokenMessageToRemove
                        )
                    )
                )

                // "es" in any case switches to Mexican Spanish; any other language speaks in US
                // English.
                if (language.lowercase(Locale.ROOT) == "es") {
                    textToSpeech.setLanguage(Locale("spa", "MEX"))
                    textToSpeech.speak(messageToSpeak, TextToSpeech.QUEUE_ADD, null)
                } else {
                    textToSpeech.setLanguage(Locale.US)
                    textToSpeech.speak(messageToSpeak, TextToSpeech.QUEUE_ADD, null)
                }

                Log.d("messageToSpeak", messageToSpeak)

                // A one-second silence follows each message in the queue, keeping consecutive
                // messages apart.
                textToSpeech.playSilentUtterance(1000, TextToSpeech.QUEUE_ADD, null)

            }
        } catch (e: java.lang.Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "TTS",
                "Exception in DetectorActivity:messageToSpeak: " + e.localizedMessage
            )
        }
    }

    /**
     * Crops the first face box, clamped at the top and left, to a square inset by 15% of the box
     * height: a box at (100, 80) with height 200 gives a 140-pixel square starting at (130, 110).
     * A square reaching past the bitmap edge throws, and the whole image is returned instead.
     */
    private fun getFaceFromImage(faces: List<Face>, bitmap: Bitmap): Bitmap {
        return try {

            if (faces.isNotEmpty()) {
                // A mutable ARGB_8888 copy is cropped, leaving the source bitmap unchanged.
                val bmap32 = bitmap.copy(Bitmap.Config.ARGB_8888, true)

                val faceBB = RectF(faces[0].boundingBox)

                if (faceBB.left < 0) {
                    faceBB.left = 0f
                }

                if (faceBB.top < 0) {
                    faceBB.top = 0f
                }

                // Square crop inset by 15% of the face height on each side
                val size = (faceBB.bottom - faceBB.top).toInt()
                val deltaSize = 0.15 * size
                val croppedSize = (size - 2 * deltaSize).toInt()

                Bitmap.createBitmap(
                    bmap32,
                    (faceBB.left + deltaSize).toInt(),
                    (faceBB.top + deltaSize).toInt(),
                    croppedSize,
                    croppedSize
                )
            } else {
                bitmap
            }


        } catch (e: java.lang.Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "DetectorActivity",
                "Exception in DetectorActivity:getFaceFromImage: " + e.localizedMessage
            )
            bitmap
        }
    }

    /**
     * Called every three seconds. Writes a line when forced or when the minute is "00" in a new
     * hour, for example at 14:00:03 after lastHour "13"; lastHour then becomes "14", so later
     * calls in that minute write nothing.
     */
    fun recognitionTableEntry(forcedEntry: Boolean) {
        try {
            val currentTime =
                SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

            // The hour and minute come from the same formatted string, so both belong to one
            // moment.
            val hour = currentTime.split(":")[0]
            val minute = currentTime.split(":")[1]

            if (forcedEntry || (hour != lastHour && minute == "00")) {
                val tAll =
                    (totalKnownF + totalKnownL + totalKnownR + totalKnownU + totalKnownD + totalUnknownF + totalUnknownL + totalUnknownR + totalUnknownU + totalUnknownD).toString()

                // The line is tab-separated: the three face totals, five known counts (F, L, R, U,
                // D), five unknown counts in the same order, then tAll.
                val recognitionData = totalFaces.toString() + "\t" +
                        uniqueFaces + "\t" +
                        newFaces + "\t" +
                        totalKnownF + "\t" +
                        totalKnownL + "\t" +
                        totalKnownR + "\t" +
                        totalKnownU + "\t" +
                        totalKnownD + "\t" +
                        totalUnknownF + "\t" +
                        totalUnknownL + "\t" +
                        totalUnknownR + "\t" +
                        totalUnknownU + "\t" +
                        totalUnknownD + "\t" +
                        tAll

                MyApplication.getInstance().utils.writeLogFile(
                    "RecognitionResult",
                    recognitionData
                )

                lastHour = hour
            }
        } catch (e: java.lang.Exception) {
            val exceptionMessage =
                """[Exception in DetectorActivity:recognitionTableEntry] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", exceptionMessage)
        }
    }

    /*
     * Crops each detected face, classifies it as a known rider, a masked rider or an
     * unknown face, updates the counters and queues onboarding of unknown faces.
     */
    internal fun onFacesDetected(transform: Matrix, faces: List<Face>) {


        // One try wraps the whole loop: an exception drops the remaining faces of the frame, while
        // results gathered so far still go to updateResults below.
        try {
            var faceList: LinkedList<Face>? = LinkedList()
            faceList!!.addAll(faces)
            totalFaces += faceList.size


            // In mode 1 the faces are sorted by left edge and the loop stops after the first face
            // that gets a result, so the leftmost usable face is the one handled.
            if (MyApplication.getInstance().sharedPrefManager.ivoOperationMode == 1) {
                if (faceList.size > 1) {
                    // Order faces from left to right
                    faceList.sortWith(Comparator { face1, face2 -> face1.boundingBox.left - face2.boundingBox.left })
                }
            }

            if (faces.isNotEmpty()) {
                for (face in faceList) {
                    val rotX = face.headEulerAngleX // Head is rotated up or down (euler x axis)
                    val rotY = face.headEulerAngleY // Head is rotated to the left or right (euler y axis)
                    val rotZ = face.headEulerAngleZ // Head is tilted sideways (euler z axis)
                    val leftEyeOpenProbability: Float? = face.leftEyeOpenProbability
                    val rightEyeOpenProbability: Float? = face.rightEyeOpenProbability
                    val smilingProbability: Float? = face.smilingProbability;

                    val s =
                        "leftEyeOpenProbability: ${leftEyeOpenProbability} \n" +
                                "rightEyeOpenProbability: ${rightEyeOpenProbability} \n" +
                                "Smile: ${smilingProbability} \n" +
                                "headEulerAngleX: ${rotX} \n" +
                                "headEulerAngleY: ${rotY} \n" +
                                "headEulerAngleZ: ${rotZ}"


                    val boundingBox = RectF(face.getBoundingBox())
                    // With eyeValue "60" and headValue "70", a face passes when its box is wider
                    // than 30 pixels, both eye probabilities are above 0.6 and the x, y and z
                    // angles are each below 30 in magnitude. Null eye probabilities fail the
                    // check.
                    if (face.boundingBox.width() > 30 && leftEyeOpenProbability != null && leftEyeOpenProbability > (eyeValue.toFloat() / 100.0) && rightEyeOpenProbability != null && rightEyeOpenProbability > (eyeValue.toFloat() / 100.0) && abs(rotX) < (100 - headValue.toFloat()) && abs(rotY) < (100 - headValue.toFloat()) && abs(
                            rotZ
                        ) < (100 - headValue.toFloat())
                    ) {


                        Log.d("FaceProperties", s)


                        // The box comes from croppedBitmap, so it is mapped to frame coordinates
                        // and then, as a copy, to portrait coordinates; boundingBox stays in frame
                        // coordinates and becomes the result's location.
                        cropToFrameTransform!!.mapRect(boundingBox)
                        var portraitRect = RectF(boundingBox)
                        transform.mapRect(portraitRect)

                        val maskWidth = TF_FACE_MASK_INPUT_SIZE.toFloat()
                        val maskHeight = TF_FACE_MASK_INPUT_SIZE.toFloat()
                        // Scales the portrait face box to fill the square mask input, so a box
                        // that is not square is stretched.
                        val scaleX = maskWidth / portraitRect.width()
                        val scaleY = maskHeight / portraitRect.height()

                        val matrix = Matrix()
                        matrix.postTranslate(-portraitRect.left, -portraitRect.top)
                        matrix.postScale(scaleX, scaleY)

                        val canvas = Canvas(faceMaskBmp)
                        canvas.drawBitmap(portraitBmp, matrix, null)

                        var croppedFace: Bitmap? = null;

                        croppedFace = try {
                            if (portraitRect.left < 0)
                                portraitRect.left = 0F
                            if (portraitRect.top < 0)
                                portraitRect.top = 0F

                            //Making the Portrait face cropped
                            val cropedWidth = portraitRect.width().toInt()

                            // The crop uses the box width for both sides and insets 15% on each
                            // edge: a 200-wide box gives a 140-pixel square, scaled to
                            // TF_FACE_INPUT_SIZE. A crop past portraitBmp's edge throws and the
                            // face is skipped.
                            val padding =
                                0.15 * cropedWidth // Calculate the padding for 15%
                            val faceBitmap = Bitmap.createScaledBitmap(
                                Bitmap.createBitmap(
                                    portraitBmp,
                                    (portraitRect.left + padding).toInt(),
                                    (portraitRect.top + padding).toInt(),
                                    (cropedWidth - (padding * 2)).toInt(),
                                    (cropedWidth - (padding * 2)).toInt()
                                ), TF_FACE_INPUT_SIZE, TF_FACE_INPUT_SIZE, true
                            )
                            faceAvailable = true
                            faceBitmap
                        } catch (ex: Exception) {
                            val message =
                                "Exception in DetectorActivity:onFacesDetected:cropFace${ex.localizedMessage}"
                            MyApplication.getInstance().utils.writeLogFile(
                                "FcaeCropping",
                                message
                            )
                            null
                        }

                        if (croppedFace != null) {
                            if (!recognizedRiderList.containsKey(oldTrackingId) && !unknownRecognizedList.containsKey(
                                    oldTrackingId
                                )
                            ) {

                                uniqueFaces += 1
                                isNewFace = true
                                Log.d("TrackingID", face.trackingId!!.toString())
                            }


                            // Yaw below -25 is LEFT and above 25 RIGHT, pitch above 12 is UP and
                            // below -10 DOWN, each only with a fairly level head; x 5, y -30, z 3
                            // gives LEFT. Anything else stays FRONT.
                            var faceDirection = FaceDirection.FRONT
                            if (abs(rotX) < 14 && rotY < -25 && abs(rotZ) < 15) {
                                faceDirection = FaceDirection.LEFT;
                            } else if (abs(rotX) < 14 && rotY > 25 && abs(rotZ) < 15) {
                                faceDirection = FaceDirection.RIGHT;
                            } else if (rotX > 12 && abs(rotY) < 12 && abs(rotZ) < 15) {
                                faceDirection = FaceDirection.UP;
                            } else if (rotX < -10 && abs(rotY) < 12 && abs(rotZ) < 15) {
                                faceDirection = FaceDirection.DOWN;
                            }


                            Log.d("FaceAngle", "$faceDirection X: $rotX")

                            var faceBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(croppedFace);

                            // A placeholder with rider ID "0", replaced by one of the branches
                            // below.
                            var result: Recognition = Recognition(
                                "0",
                                "",
                                faceBase64,
                                1F,
                                boundingBox
                            )


                            // A tracking ID already matched to a known rider reuses that result
                            // without running a model, so the rider keeps their identity while ML
                            // Kit keeps tracking the face. The counter uses the side stored from
                            // an earlier frame before this frame's side is recorded.
                            if (recognizedRiderList.containsKey(face.trackingId!!)) {
                                result = recognizedRiderList[face.trackingId!!]!!
                                newFaces += 1;
                                when (result.recognizedSide.substring(
                                    0,
                                    1
                                )) {
                                    "F" -> totalKnownF += 1;
                                    "L" -> totalKnownL += 1;
                                    "R" -> totalKnownR += 1;
                                    "U" -> totalKnownU += 1;
                                    "D" -> totalKnownD += 1;
                                }
                                result.recognizedSide = faceDirection.toString().substring(0, 1)

                            } else if (unknownRecognizedList.containsKey(face.trackingId!!)) {
                                // A tracked unknown face is onboarded only while no other
                                // onboarding is running, and only after a crop has succeeded.
                                val unknownResult = unknownRecognizedList[face.trackingId!!]
                                if (unknownResult != null && !isOnBoardingInProcess) {
                                    result = unknownResult
                                    if (faceAvailable) {
                                        result.recognitionCount += 1

                                        result.faceBase64 =
                                            MyApplication.getInstance().utils.convertBitmapToBase64(croppedFace)

                                        //Saving Mask face
                                        result.unknownFaceBase64 =
                                            MyApplication.getInstance().utils.convertBitmapToBase64(faceMaskBmp)
                                        // Set before the launch so the frames that follow skip
                                        // onboarding until a reply or failure clears it.
                                        isOnBoardingInProcess = true

                                        // lifecycleScope runs this on the main thread after the
                                        // current frame's work returns.
                                        lifecycleScope.launch {
                                            //Onboard the unknown face
                                            newFaces += 1;
                                            when (faceDirection.toString().substring(0, 1)) {
                                                "F" -> totalUnknownF += 1;
                                                "L" -> totalUnknownL += 1;
                                                "R" -> totalUnknownR += 1;
                                                "U" -> totalUnknownU += 1;
                                                "D" -> totalUnknownD += 1;
                                            }
                                            onBoardingAPI(
                                                result.unknownFaceBase64,
                                                "",
                                                "",
                                                "",
                                                "",
                                                System.currentTimeMillis().toString(),
                                                result.unknownFaceId,
                                                faceDirection.toString()
                                            )
                                        }
                                    }
                                }
                                result.recognizedSide = faceDirection.toString().substring(0, 1)


                            } else {

                                // Only faces not yet matched reach the models: the mask classifier
                                // first, then the recognizer.
                                val tfLiteResults: List<MaskClassifier.Recognition> = videoMaskDetectorClassifier
                                    .recognizeImage(faceMaskBmp)
                                val topMatch = tfLiteResults[0]

                                // A face counts as masked only when label id "0" scores 0.95 or
                                // more; 0.93 falls through to recognition.
                                if (tfLiteResults.isNotEmpty() && topMatch.id == "0" && topMatch.confidence >= 0.95){
                                    MyApplication.getInstance().utils.writeLogFile(
                                        "SkippedFaces",
                                        "Rider with MASK found Id: ${face.trackingId}"
                                    )
                                    val maskResult = Recognition(
                                        "0",
                                        topMatch.title,
                                        MyApplication.getInstance().utils.convertBitmapToBase64(croppedFace),
                                        topMatch.confidence,
                                        boundingBox
                                    );
                                    maskResult.straightFaceBitmap =
                                        croppedFace;
                                    maskResult.trackingId =
                                        face.trackingId?.toString();
                                    // isNewFace limits the remove-mask message to one per new
                                    // face.
                                    if (isNewFace) {
                                        isNewFace = false
                                        var showMessage = MyApplication.getInstance().utils.selectMessageFromVerbalList(
                                            "UnknownRemoveFaceMask",
                                            MyApplication.getInstance().utils.appLanguage,
                                            "",
                                            result
                                        )
                                        // The ^ suffix makes the stored text differ per tracking
                                        // ID, while messageToSpeak speaks only the part before it.
                                        var messageWithTrackingId = "$showMessage^${face.trackingId}"
                                        messageToSpeak(
                                            face.trackingId!!.toString(),
                                            messageWithTrackingId,
                                            MyApplication.getInstance().utils.appLanguage
                                        )
                                    }


                                    if (topMatch.id == "0") {
                                        maskResult.setColor(Color.RED)
                                    } else {
                                        maskResult.setColor(Color.GREEN)
                                    }
                                    result = maskResult


                                } else {
                                    Log.d("Mask", "Mask not found")

                                    val current = MyApplication.getInstance().utils.currentDataTime(0)

                                    Log.d("FaceDetectedTime", current)

                                    result = videoDetectorClassifier.recognizeImage(
                                        face.trackingId?.toString(),
                                        croppedFace,
                                        boundingBox,
                                        faceDirection
                                    )


                                    // A known match needs a rider ID other than "0" and a distance
                                    // above 0 and at most FACE_CONFIDENCE_LEVEL: with a level of
                                    // 1.0, 0.8 is known and 1.2 goes on to the unknown search.
                                    if (!result.riderId.equals("0") &&
                                        result.distance > 0 &&
                                        (result.distance <= MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL)
                                    ) {

                                        result.color = Color.GREEN;
                                        newFaces += 1;
                                        when (result.recognizedSide) {
                                            "F" -> totalKnownF += 1;
                                            "L" -> totalKnownL += 1;
                                            "R" -> totalKnownR += 1;
                                            "U" -> totalKnownU += 1;
                                            "D" -> totalKnownD += 1;
                                        }

                                    } else {

                                        // Match against the unknown faces added so far
                                        result =
                                            findNearestUnknown(face.trackingId!!.toString(), result.extra[0], faceDirection)
                                        // The face seen is the one the register dialog shows and sends.
                                        result.straightFaceBitmap = croppedFace


                                        // Only a match within the level stores the tracking ID, so
                                        // later frames take the unknownRecognizedList branch
                                        // above.
                                        if (result.distance > 0 && result.distance <= (MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL)) {
                                            //Face recognized with already added unknown face
                                            unknownRecognizedList[face.trackingId!!] = result
                                        }
                                        // 10 Degree tilt Straight faces only considered
                                        else if (abs(rotZ) < 10) {

                                            // Adding unknownFace to Track Value based on Interval


                                            if (unRecognizeTimeList[face.trackingId!!] == null) {

                                                // if list doesn't have time then get the current time

                                                unRecognizeTimeList[face.trackingId!!] = current


                                            } else {
                                                // unRecognizeTimeList holds the time an unmatched
                                                // tracked face was first seen; the face becomes a
                                                // new unknown only once this difference reaches 3 in
                                                // magnitude.
                                                var diff = MyApplication.getInstance().utils.calculateDateTimeDifference(
                                                    unRecognizeTimeList[face.trackingId!!]!!, true
                                                )


                                                // abs lets a negative difference count too; the
                                                // entry is removed after an addition, so the next
                                                // addition for the same face waits again.
                                                if (abs(diff) >= 3) {
                                                    var isGoodFaceToAdd: Boolean


                                                    // Faces not marked LEFT or RIGHT must show both eyes
                                                    // above 0.8 and a smile below 0.30: eyes 0.9 and
                                                    // 0.85 with smile 0.1 pass, smile 0.4 does not.
                                                    if (result.recognizedSide != FaceDirection.LEFT.toString() && result.recognizedSide != FaceDirection.RIGHT.toString()) {
                                                        if (leftEyeOpenProbability > 0.8 && rightEyeOpenProbability > 0.8 && face.smilingProbability!! < 0.30) {
                                                            isGoodFaceToAdd = true
                                                        } else {
                                                            isGoodFaceToAdd = false
                                                        }
                                                    } else {
                                                        isGoodFaceToAdd = true
                                                    }


                                                    if (isGoodFaceToAdd) {
                                                        result.straightFaceBitmap = croppedFace
                                                        result.trackingId =
                                                            face.trackingId?.toString();
                                                        result.recognizedSide = faceDirection.toString().substring(0, 1)
                                                        result.faceBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(croppedFace);

                                                        //Saving Mask face
                                                        result.unknownFaceBase64 =
                                                            MyApplication.getInstance().utils.convertBitmapToBase64(faceMaskBmp)

                                                        // Hands the face to the tracker as a new unknown
                                                        // rider for findNearestUnknown to match in later
                                                        // frames.
                                                        tracker?.addUnrecognizedFace(result, faceDirection)

                                                        // deleting the identified face to get next face time
                                                        unRecognizeTimeList.remove(face.trackingId!!)


                                                        newFaces += 1;
                                                        when (result.recognizedSide) {
                                                            "F" -> totalUnknownF += 1;
                                                            "L" -> totalUnknownL += 1;
                                                            "R" -> totalUnknownR += 1;
                                                            "U" -> totalUnknownU += 1;
                                                            "D" -> totalUnknownD += 1;
                                                        }


                                                    } else {
                                                        MyApplication.getInstance().utils.writeLogFile(
                                                            "SkippedFaces",
                                                            "unable to add Bad face"
                                                        )
                                                    }
                                                }

                                            }
                                        } else {

                                            MyApplication.getInstance().utils.writeLogFile(
                                                "SkippedFaces",
                                                "Ignore tilted face for Unknown face addition"
                                            )

                                        }

                                    }
                                }



                            }

                            // Every result is drawn at the frame-coordinate box, whichever branch
                            // produced it.
                            result.location =boundingBox

                                croppedFaces.add(result)

                            if (MyApplication.getInstance().sharedPrefManager.ivoOperationMode == 1) {
                                // Only the first face is processed in this mode
                                break;
                            }

                        }
                        else
                        {
                            MyApplication.getInstance().utils.writeLogFile(
                                "SkippedFaces",
                                "Video streaming: face crop-resize exception"
                            )
                        }
                    }else{
                        MyApplication.getInstance().utils.writeLogFile(
                            "SkippedFaces",
                            "Face BB - Eye - Head criteria not met: $s"
                        )
                    }
                }
            }

        }catch (ex:Exception){
            MyApplication.getInstance().utils.writeLogFile(
                "DetectorActivity",
                "Exception in DetectorActivity:onFacesDetected:${ex.localizedMessage}"
            )
        }

        // Runs for every call, including an empty face list, so the frame is always released and
        // the overlay redrawn.
        updateResults(croppedFaces)
    }

    /**
     * Drops unknown riders whose recognitionTime has passed, along with their spoken messages and
     * their unknownRecognizedList entry. A trackingID that is not a number throws in toInt, and
     * only that entry is skipped.
     */
    private fun deleteUnknownRider() {
        for ((key, value) in MultiBoxTracker.unRecognizedRiders) {
            try {
                if (MultiBoxTracker.unRecognizedRiders.isNotEmpty()) {
                    if (MyApplication.getInstance().utils.calculateDateTimeDifference(
                            value.recognitionTime,
                            true
                        ) >= 0
                    ) {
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

    /**
     * Starts from a placeholder with rider ID "-1", distance 1 and the live embedding, then
     * compares that embedding with the first stored embedding of each live unknown rider. A rider
     * is taken when within FACE_CONFIDENCE_LEVEL or already holding this tracking ID, and the
     * closest taken one replaces the placeholder.
     */
    private fun findNearestUnknown(
        trackingID: String,
        embeddingVideo: FloatArray,
        faceDirection: FaceDirection
    ): Recognition {
        var nearest: Recognition
        // A blank 112 x 112 bitmap serves as the placeholder rider's face image.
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
        nearest.extra = arrayOf(embeddingVideo)

        // Expired riders are removed and skipped in the same pass, just as deleteUnknownRider
        // does.
        for ((key, value) in MultiBoxTracker.unRecognizedRiders) {
            try {
                if (MultiBoxTracker.unRecognizedRiders.isNotEmpty()) {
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
                val storedEmbeddings = value.extra as Array<FloatArray?>
                val knownFace: FloatArray? = storedEmbeddings[0]
                if (knownFace != null) {
                    // Euclidean distance between the two embeddings
                    var distance = 0f
                    // Sums squared differences over the live embedding's length and takes the
                    // root: [1, 2] against [1, 0] gives sqrt(0 + 4) = 2. Both arrays are expected
                    // to be the same length.
                    for (i in embeddingVideo.indices) {
                        val diff = embeddingVideo[i] - knownFace[i]
                        distance += diff * diff
                    }
                    distance = Math.sqrt(distance.toDouble()).toFloat()
                    if (distance <= MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL || trackingID == value.trackingID) {
                        if (trackingID == value.trackingID) {
                            // Same tracked face: reset the stored distance to the confidence threshold
                            value.distance = MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL.toFloat()
                        }
                        // The rider takes this tracking ID whenever it is within range, so the
                        // next frame of the same face resets its distance first.
                        value.trackingID = trackingID
                        // Only an improvement on the rider's stored distance replaces nearest. The
                        // stored distance persists on the rider, so another tracking ID must beat
                        // the best match seen so far.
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
                            nearest.recognizedSide =
                                faceDirection.toString().substring(0, 1)
                            // Names starting with "Unknown" are drawn red and other non-empty
                            // names green.
                            if (value.riderName.startsWith("Unknown")) {
                                nearest.color = Color.RED
                            } else if (value.riderName.isNotEmpty()) {
                                nearest.color = Color.GREEN
                            }
                            // Written back under its unique ID so the updated distance and
                            // tracking ID persist.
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
                    // A rider without a stored embedding ends the search early with whatever was
                    // found so far.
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
            // Releases the camera buffer first, so the next frame can arrive while the tracker
            // redraws.
            readyForNextImage()
            tracker!!.trackResults(mappedRecognitions)
            trackingOverlay.postInvalidate()
            if (mappedRecognitions.isNotEmpty()) {
                val rider = mappedRecognitions[0]
                if (rider.straightFaceBitmap != null && rider.extra != null) {
                    addPending = false
                }
                // isRegisterNewFace is one-shot. It is cleared before the dialog opens, so only
                // one dialog is shown per request. Frames are processed on the background
                // thread, so the dialog is opened on the UI thread.
                if (rider.extra != null && isRegisterNewFace) {
                    isRegisterNewFace = false
                    runOnUiThread { showAddFaceDialog(rider) }
                }
            }
        } catch (e: Exception) {
            readyForNextImage()
            val error = "Exception in DetectorActivity:updateResults: " + e.localizedMessage
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", error)
        }
    }

    /**
     * Empties every in-memory face store, announces it, then restarts the activity in a new task;
     * faces saved in SQLite are left as they are.
     */
    fun clearAllFaces() {
        try {
            riderListFromBackOffice.clear()
            MultiBoxTracker.recognizedRiders.clear()
            MultiBoxTracker.unRecognizedRiders.clear()
            recognizedRiderList.clear()
            unknownRecognizedList.clear()
            unRecognizeTimeList.clear()
            updateResults(croppedFaces)
            messageToSpeak(
                "",
                "Cache Reset successful",
                MyApplication.getInstance().utils.appLanguage
            )
            // Posted through Dispatchers.Main so the toast is created on the main thread whichever
            // thread calls this.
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
            // The restart creates a fresh instance whose onCreate runs setup from the beginning.
            triggerRebirth()
        } catch (e: java.lang.Exception) {
            val error = "[Exception in DetectorActivity:clearAllFaces] [" + e.localizedMessage + "]"
            Toasty.error(this, error.trimIndent(), Toast.LENGTH_LONG, true).show()
        }
    }

    private fun triggerRebirth() {
        val intent = Intent(this, DetectorActivity::class.java)
        // NEW_TASK with CLEAR_TASK finishes every activity in the task and starts a fresh
        // DetectorActivity, whose onCreate points detectorActivity at the new instance.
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
            // Restarts the three-second reopen timer on every call, even when this call is
            // dropped.
            allowPushMessageTimerTask?.apply {
                cancel()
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
                    // Iterates over a copy so riders can be removed from the original inside the
                    // loop.
                    for (riders in ArrayList(riderListFromBackOffice)) {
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
                // Unless a fetch is already running, the list is sorted, marked for a fresh
                // refresh, and the fetch task is rescheduled to run after 100 ms.
                if (!isRefreshFacesInProgress) {
                    sortRiderList()
                    isRefreshFacesInProgress = true
                    Utils.appRefreshFirstTime = true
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
        if (requestCode == Utils.PermissionRequestCode) {
            try {
                if (grantResults.isNotEmpty()) {
                    // Results are read by position in the order fine location, coarse location,
                    // camera, phone state, storage, which must match the order requestPermission
                    // asks in. Location passes if either location permission is granted; the other
                    // three are all required.
                    val FineLocation = grantResults[0] == PackageManager.PERMISSION_GRANTED
                    val CoarseLocation = grantResults[1] == PackageManager.PERMISSION_GRANTED
                    val camera = grantResults[2] == PackageManager.PERMISSION_GRANTED
                    val READ_PHONE_STATE = grantResults[3] == PackageManager.PERMISSION_GRANTED
                    val WRITE_EXTERNAL_STORAGE =
                        grantResults[4] == PackageManager.PERMISSION_GRANTED
                    if (!FineLocation && !CoarseLocation || !camera || !READ_PHONE_STATE || !WRITE_EXTERNAL_STORAGE) {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "Permission Denied, Please allow all permissions.",
                            Snackbar.LENGTH_LONG
                        ).show()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The request is repeated only when Android would show a rationale;
                            // after a permanent denial setup stays stopped.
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
                                    Utils.PermissionRequestCode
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

    override fun onConnectSuccess() {
        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket connection successful!!")
    }

    override fun onConnectFailed() {
        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket connection failed")
        // Socket callbacks may arrive off the main thread, so the toast is posted to it.
        runOnUiThread {
            Toasty.error(this@DetectorActivity, "Socket connection failed", Toasty.LENGTH_LONG, true).show()
        }
    }

    override fun onClose() {
        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket closed successfully!!")
    }

    override fun onMessage(text: String) {
        // Every message is handled on the UI thread, and the type string picks the view model
        // action. A message without data, MessageType, MessageTitle or Message throws and is
        // logged and shown as an error, while an unknown type is ignored.
        runOnUiThread {
            try {

                // Expected payload:
                //{
                //  "data":{  "MessageType":"Info",
                //            "MessageTitle":"ACK",
                //            "Message":"TEST MESSAGE"
                //          }
                //}
                val dataObj = JSONObject(text).get("data") as JSONObject
                val messageType = dataObj["MessageType"]
                // Read only so that a missing title fails like the other fields
                val messageTitle = dataObj["MessageTitle"]
                val messageText = dataObj["Message"]

                // Type "Info" with message "Hi" gives "Info:  Hi"; the second text carries the
                // whole data object for logging.
                val messageText1 = "$messageType:  $messageText"
                val messageText2 = "Web Socket: $messageType:  $dataObj"
                Log.d("onMessageJSONDATA", dataObj.toString())

                if (messageType == "IVOFetchRiderFaces") {
                    viewModel.onFetchRiderFaces(messageText1, messageText2)
                } else if (messageType == "RemoveIVORiderFaces") {
                    // CustomData must hold the lowercase keys confirmationno, riderid and
                    // programid, or getString throws.
                    val jsonObj = dataObj.getJSONObject("CustomData")
                    val confirmationNo = jsonObj.getString("confirmationno")
                    val riderId = jsonObj.getString("riderid")
                    val programId = jsonObj.getString("programid")
                    viewModel.onRemoveRiderFace(riderId, programId, confirmationNo, messageText1, messageText2)
                }else if (messageType == "AudioAnnouncement") {

                    viewModel.onAudioAnnouncement(messageText.toString(),messageText2)
                }else if (messageType == "ResetCache") {

                    viewModel.onResetCache(messageText2)
                }else if (messageType == "SENDLOGS") {


                    viewModel.onSendLogsEmail(messageText.toString(), messageText2)
                }else if (messageType == "DropNear") {
                    viewModel?.onAudioAnnouncement(messageText.toString(), messageText2)
                    // Restarts status reporting at ten-second intervals after the announcement.
                    ivoStatusUpdateScheduler(10L)
                } else if (messageType == "DeviceActivated") {
                    viewModel?.onAudioAnnouncement(messageText.toString(), messageText2)
                    // Runs the handshake again after the announcement.
                    handShakeApi()
                }
            } catch (e: Exception) {
                val msg = "[Exception in DetectorActivity:MessageListener:onMessage] [${e.localizedMessage}]".trimIndent()
                MyApplication.getInstance().utils.writeLogFile("WebSocketManager", msg)
                Toasty.error(this@DetectorActivity, msg, Toasty.LENGTH_LONG, true).show()
            }
        }
    }

    private fun updateFacesFromLocalDB() {


    }

    /**
     * The camera base class inflates this layout, which holds every view looked up in onCreate and
     * onPreviewSizeChosen.
     */
    override fun getLayoutId(): Int {
        return R.layout.tfe_od_camera_connection_fragment_tracking
    }
}
