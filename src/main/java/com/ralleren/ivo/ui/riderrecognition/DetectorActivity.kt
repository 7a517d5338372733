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

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener , MessageListener  {

    companion object {
        /**
         * This reference is set only after the activity starts. Reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var detectorActivity : DetectorActivity

        private enum class DetectorMode {
            TF_OD_API
        }

        private val MODE = DetectorMode.TF_OD_API
        private const val MINIMUM_CONFIDENCE_TF_OD_API = 0.5f
        private const val MAINTAIN_ASPECT = false
        /**
         * The preview size is 640x480, which has a 4:3 aspect ratio.
         */
        private val DESIRED_PREVIEW_SIZE =
            Size(640, 480)
        private const val SAVE_PREVIEW_BITMAP = false
        private const val TEXT_SIZE_DIP = 10f

        //Facial Recognition
        const val TF_OBJECT_INPUT_SIZE  = 300
        const val TF_FACE_INPUT_SIZE    = 112

        const val TF_FACE_MASK_INPUT_SIZE = 224

        /**
         * Label files are given with the android_asset URI prefix, while the model files below are
         * bare asset names. Keep each constant in its existing form.
         */
        private const val TF_OD_API_LABELS_FILE   = "file:///android_asset/labelmap.txt"
        private const val TF_FACE_MODEL_FILE      = "mobile_face_net.tflite"
        private const val TF_MASk_MODEL_FILE      = "mask_detector.tflite"
        private const val TF_MASK_LABELS_FILE     = "file:///android_asset/mask_labelmap.txt"
    }

    private var addNewFaceDialog: Dialog? = null

    private lateinit var textToSpeech: TextToSpeech

    private var sensorOrientation: Int? = null

    private var faceBmp: Bitmap? = null
    private var portraitBmp: Bitmap? = null
    private var faceMaskBmp: Bitmap? = null

    private var tracker: MultiBoxTracker? = null
    private var borderedText: BorderedText? = null

    private var objectCroppedBitmap: Bitmap? = null
    private var rgbFrameBitmap: Bitmap? = null
    private lateinit var videoDetectorClassifier: SimilarityClassifier
    private var videoMaskDetectorClassifier: MaskClassifier? = null

    private var staticImageFaceDetector: FaceDetector? = null
    private var videoStreamFaceDetector : FaceDetector? = null
    private var croppedBitmap: Bitmap? = null
    private var cropToFrameTransform: Matrix? = null
    private var objectFrameToCropTransform: Matrix? = null
    private var frameToCropTransform: Matrix? = null
    private var objectCropToFrameTransform: Matrix? = null
    private var trackingOverlay: OverlayView? = null
    private var vehicleDialog: Dialog? = null
    private var settingsDialog: Dialog? = null
    private val lock = ReentrantLock()
    /**
     * This condition belongs to the lock above, so await() and signal() throw
     * IllegalMonitorStateException unless the calling thread holds that lock.
     */
    private val condition = lock.newCondition()
    private var facesPulledFromBackOffice: Boolean = false
    private var isRegisterNewFace: Boolean = false

    private var passwordCounter = 0
    private var addPending: Boolean = false
    private var recognitionToUpdate: SimilarityClassifier.Recognition? = null
    private lateinit var etHeadValue: EditText
    private lateinit var etEyeValue: EditText
    private lateinit var headValue: String
    private lateinit var eyeValue: String
    private var llHeadAdjustment: LinearLayout? = null
    private var llEyeAdjustment: LinearLayout? = null
    private var passwordDialog: Dialog? = null
    private var registerFaceCounter = 0
    /**
     * SimpleDateFormat keeps mutable parse state and is not thread-safe, so calls from timer or
     * camera threads need their own instance or a lock. Locale.US keeps the digits Latin whatever
     * the device locale is. Output is always 15 characters: zero-padded hour, minute and second, a
     * space, then month, day and four-digit year.
     */
    private val dateTimeFormat = SimpleDateFormat("HHmmss MMddyyyy", Locale.US)

    private var allowPushUpdates = true
    private var facesUpdateFirstTime = true
    private var allFacesIndex = 1

    /**
     * A TimerTask that has been scheduled or cancelled cannot be scheduled again because Timer
     * throws IllegalStateException, so a new task is created for each run.
     */
    private lateinit var addRiderFaceTimerTask: TimerTask
    //Timer to show password button
    private val passwordButtonTimer = Timer()
    /**
     * Each Timer runs its tasks on its own background thread, never the main thread, so view
     * changes made from a task must be posted to the UI thread. The thread stays alive until
     * cancel() is called.
     */
    private var passwordButtonTimerTask: TimerTask? = null
    private val statusUpdateAPITimer = Timer()
    private var statusUpdateAPITimerTask: TimerTask? = null
    private val retryOnBoardingTimer = Timer()
    private var retryOnBoardingTimerTask: TimerTask? = null
    private val deleteSpokenMessageTimer = Timer()
    private var deleteSpokenMessageTimerTask: TimerTask? = null
    private val fetchRiderFacesTimer = Timer()
    private var fetchRiderFacesTimerTask: TimerTask? = null
    private val resetInvalidQRCMsgTimer = Timer()
    private var resetInvalidQRCMsgTimerTask: TimerTask? = null
    private val allowPushMessageTimer = Timer()
    private var allowPushMessageTimerTask: TimerTask? = null

    private val hideRiderFaceTimer = Timer()
    private lateinit var hideFaceTimerTask: TimerTask

    private var gpsTracker: GPSTracker? = null
    var isNewFace = false
    private var isOnBoardingInProcess = false
    private var isSameQRC = false
    private var affiliateList: ArrayList<Affiliate> = ArrayList()
    private var unRecognizeTimeList: ConcurrentHashMap<Int, String> = ConcurrentHashMap()

    private val addRiderFaceTimer = Timer()
    private var isRefreshFacesInProgress: Boolean = false
    var isIvoAppUpdating = false
    private var switchATSPDialog: Dialog? = null
    private var graphicOverlayQRC: GraphicOverlay? = null
    //Copy of the rider faces received from the back office
    var riderListFromBackOffice = ArrayList<SimilarityClassifier.Recognition>()

    //Riders recognized so far
    var recognizedRiderList = ConcurrentHashMap<Int, SimilarityClassifier.Recognition>()
    /**
     * ConcurrentHashMap rejects null keys and values, so putting a null Recognition throws
     * NullPointerException.
     */
    var unknownRecognizedList = ConcurrentHashMap<Int, SimilarityClassifier.Recognition>()
    private val spokenMessages: ArrayList<SpokenMessage> = ArrayList()
    var messageToSpeak = ""
    private var tvStatus : TextView? = null
    private val croppedFaces = ArrayList<SimilarityClassifier.Recognition>()

    private lateinit var progressBar: ProgressBar
    private lateinit var tvFetchRiderFaces: TextView

    var totalKnownU: Int = 0
    var totalKnownL: Int = 0
    var totalKnownF: Int = 0
    var totalKnownD: Int = 0
    var totalKnownR: Int = 0

    var totalUnknownU: Int = 0
    var totalUnknownL: Int = 0
    var totalUnknownF: Int = 0
    var totalUnknownD: Int = 0
    var totalUnknownR: Int = 0

    var noFace = 0
    var newFaces = 0
    var uniqueFaces = 0
    var totalFaces = 0

    var isAppOnFront = true
    private var viewModelFactory: DetectorViewModelFactory? = null
    lateinit var viewModel : DetectorViewModel

    /**
     * The value is -1 until a tracking id has been stored.
     */
    var oldTrackingId = -1
    var faceAvailable = false
    lateinit var staticImageDetectorClassifier: SimilarityClassifier
    private lateinit var ivFace1 : ImageView
    private lateinit var ivFace2 : ImageView
    private lateinit var ivFace3 : ImageView
    private lateinit var container : FrameLayout
    var lastHour = "0"

}
