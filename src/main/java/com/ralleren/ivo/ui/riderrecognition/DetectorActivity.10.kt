package com.ralleren.ivo.ui.riderrecognition

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ImageReader
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.face.Face
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.riderrecognition.tflite.MaskClassifier
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier.Recognition
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Camera activity that turns ML Kit face detections into rider recognitions. It keeps per-track
 * results keyed by tracking ID and counts faces per side for known and unknown riders.
 */
class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {
    private lateinit var portraitBmp: Bitmap
    private lateinit var faceMaskBmp: Bitmap

    internal lateinit var videoDetectorClassifier: SimilarityClassifier
    private lateinit var videoMaskDetectorClassifier: MaskClassifier
    private var tracker: MultiBoxTracker? = null
    private var cropToFrameTransform: Matrix? = null
    private var isNewFace = false
    private var faceAvailable = false
    internal val croppedFaces = ArrayList<Recognition>()

    internal var isOnBoardingInProcess = false

    private lateinit var eyeValue: String
    private lateinit var headValue: String


    /**
     * newFaces grows once per frame in which a face is counted as known or queued as unknown.
     * uniqueFaces grows when a new track is seen.
     */
    var newFaces = 0
    var uniqueFaces = 0

    /**
     * Per-side counters for known riders, keyed by the first letter of the side: F, L, R, D or U.
     */
    var totalKnownF = 0;
    var totalKnownL = 0;
    var totalKnownR = 0;
    var totalKnownD = 0;
    var totalKnownU = 0;

    /**
     * Per-side counters for unknown faces, using the same one-letter sides as the known counters.
     */
    var totalUnknownF = 0;
    var totalUnknownL = 0;
    var totalUnknownR = 0;
    var totalUnknownD = 0;
    var totalUnknownU = 0;

    var totalFaces = 0;

// Data structure to store face detection time
    private val unRecognizeTimeList = ConcurrentHashMap<Int, String>()


    /**
     * Both maps are keyed by the ML Kit tracking ID, so a track keeps its result across frames.
     */
    private val recognizedRiderList = ConcurrentHashMap<Int, Recognition>()
    private val unknownRecognizedList = ConcurrentHashMap<Int, Recognition>()


    private var messageToSpeak = ""
    private var oldTrackingId = -1


    /*
     * Crops each detected face, classifies it as a known rider, a masked rider or an
     * unknown face, updates the counters and queues onboarding of unknown faces.
     */
    internal fun onFacesDetected(transform: Matrix, faces: List<Face>) {


        try {
            var left: LinkedList<Face>? = LinkedList()
            left!!.addAll(faces)
            // Counts every detected face, including the ones later skipped by the quality gate.
            totalFaces += left.size


            // In mode 1 the faces are sorted left to right, and the break after the first
            // processed face means only the leftmost usable face is handled.
            if (MyApplication.getInstance().sharedPrefManager.getIvoOperationMode() == 1) {
                if (left.size > 1) {
                    // Order faces from left to right
                    left.sortWith(Comparator { face1, face2 -> face1.boundingBox.left - face2.boundingBox.left })
                }
            }

            if (faces.isNotEmpty()) {
                for (face in left) {
                    val rotX = face.headEulerAngleX // Head is rotated up or down (euler x axis)
                    val rotY = face.headEulerAngleY // Head is rotated to the left or right (euler y axis)
                    val rotZ = face.headEulerAngleZ // Head is tilted sideways (euler z axis)
                    val leftEyeOpenProbability: Float? = face.leftEyeOpenProbability
                    val rightEyeOpenProbability: Float? = face.rightEyeOpenProbability
                    val mouthOpenProbability: Float? = face.smilingProbability;

                    val s =
                        "leftEyeOpenProbability: ${leftEyeOpenProbability} \n" +
                                "rightEyeOpenProbability: ${rightEyeOpenProbability} \n" +
                                "Smile: ${mouthOpenProbability} \n" +
                                "headEulerAngleX: ${rotX} \n" +
                                "headEulerAngleY: ${rotY} \n" +
                                "headEulerAngleZ: ${rotZ}"


                    val boundingBox = RectF(face.getBoundingBox())
                    // Quality gate. The box must be wider than 30 px, both eye probabilities must
                    // be above eyeValue/100, and each head angle must be below 100 - headValue.
                    // With eyeValue "70" and headValue "75", eyes need more than 0.7 and every
                    // angle must stay under 25 degrees. A null eye probability fails the gate.
                    // eyeValue and headValue must be initialised and numeric, or the outer catch
                    // ends the frame.
                    if (face.boundingBox.width() > 30 && leftEyeOpenProbability != null && leftEyeOpenProbability > (eyeValue.toFloat() / 100.0) && rightEyeOpenProbability != null && rightEyeOpenProbability > (eyeValue.toFloat() / 100.0) && abs(rotX) < (100 - headValue.toFloat()) && abs(rotY) < (100 - headValue.toFloat()) && abs(
                            rotZ
                        ) < (100 - headValue.toFloat())
                    ) {


                        Log.d("FaceProperties", s)


                        // The box is mapped into frame space first, and that frame-space box is
                        // what later becomes result.location. Only the copy is mapped into
                        // portrait space.
                        cropToFrameTransform!!.mapRect(boundingBox)
                        var portraitTransform = RectF(boundingBox)
                        transform.mapRect(portraitTransform)

                        val maskWidth = 224f
                        val maskHeight = 224f
                        val scaleX = maskWidth / portraitTransform.width()
                        val scaleY = maskHeight / portraitTransform.height()

                        // Moves the face's top-left to the origin and scales it to 224x224. A 112
                        // px wide face gives scaleX = 2.
                        val matrix = Matrix()
                        matrix.postTranslate(-portraitTransform.left, -portraitTransform.top)
                        matrix.postScale(scaleX, scaleY)

                        val canvas = Canvas(faceMaskBmp)
                        canvas.drawBitmap(portraitBmp, matrix, null)

                        var croppedFace: Bitmap? = null;

                        // A crop that falls outside portraitBmp throws in createBitmap, and the
                        // face is then skipped as a crop failure.
                        croppedFace = try {
                            // Negative origins are clamped because createBitmap rejects negative x
                            // or y.
                            if (portraitTransform.left < 0)
                                portraitTransform.left = 0F
                            if (portraitTransform.top < 0)
                                portraitTransform.top = 0F

                            //Making the Portrait face cropped
                            val cropedWidth = portraitTransform.width().toInt()

                            // Trims 15% from each side of a square based on the box width. A 200
                            // px box gives padding 30 and a 140x140 crop at (left+30, top+30),
                            // scaled to 112x112. The height is taken from the width too.
                            val padding =
                                0.15 * cropedWidth // Calculate the padding for 15%
                            val faceBitmap = Bitmap.createScaledBitmap(
                                Bitmap.createBitmap(
                                    portraitBmp,
                                    (portraitTransform.left + padding).toInt(),
                                    (portraitTransform.top + padding).toInt(),
                                    (cropedWidth - (padding * 2)).toInt(),
                                    (cropedWidth - (padding * 2)).toInt()
                                ), 112, 112, true
                            )
                            // This method only ever sets the flag to true. The unknown branch
                            // reads it before onboarding.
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
                                // isNewFace is consumed by the mask branch so the remove-mask
                                // prompt is spoken once.
                                isNewFace = true
                                // A face without a tracking ID throws here. The outer catch then
                                // stops processing the remaining faces of this frame.
                                Log.d("TrackingID", face.trackingId!!.toString())
                            }


                            // Sides require a near-level head. Yaw beyond ±25 gives LEFT or RIGHT,
                            // pitch above 12 gives UP and pitch below -10 gives DOWN. Everything
                            // else is FRONT, so X=5, Y=-30, Z=3 is LEFT and X=15, Y=20 is FRONT.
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

                            // This placeholder is what gets reported when an unknown track is
                            // skipped because onboarding is already running.
                            var result: Recognition = Recognition(
                                "0",
                                "",
                                faceBase64,
                                1F,
                                boundingBox
                            )


                            // For a track already known, the counter uses the side stored from the
                            // previous frame, and only then is that side replaced with the current
                            // one. An empty side string would throw in substring.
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
                                val unknownResult = unknownRecognizedList[face.trackingId!!]
                                // Only one onboarding runs while the flag is set. This method
                                // never clears it.
                                if (unknownResult != null && !isOnBoardingInProcess) {
                                    result = unknownResult
                                    if (faceAvailable) {
                                        result.recognitionCount += 1

                                        result.faceBase64 =
                                            MyApplication.getInstance().utils.convertBitmapToBase64(croppedFace)

                                        //Saving Mask face
                                        result.unknownFaceBase64 =
                                            MyApplication.getInstance().utils.convertBitmapToBase64(faceMaskBmp)
                                        isOnBoardingInProcess = true

                                        // The counters and the onboarding call run later in the
                                        // coroutine. They are cancelled with the activity's
                                        // lifecycle.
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
                                            // The current epoch milliseconds are passed as the
                                            // request time.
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

                                val tfLiteResults: List<MaskClassifier.Recognition> = videoMaskDetectorClassifier
                                    .recognizeImage(faceMaskBmp)
                                val topMatch = tfLiteResults[0]

                                // Class "0" with confidence of at least 0.95 is treated as a
                                // masked face. Such a face skips recognition and is never added as
                                // unknown.
                                if (tfLiteResults.isNotEmpty() && topMatch.id == "0" && topMatch.confidence >= 0.95){
                                    MyApplication.getInstance().utils.writeLogFile(
                                        "SkippedFaces",
                                        "Rider with MASK found Id: ${face.trackingId}"
                                    )
                                    val title1 = topMatch.title
                                    val bottom = MyApplication.getInstance().utils.convertBitmapToBase64(croppedFace)
                                    val maskResult = Recognition(
                                        "0",
                                        title1,
                                        bottom,
                                        topMatch.confidence,
                                        boundingBox
                                    );
                                    maskResult.straightFaceBitmap =
                                        croppedFace;
                                    maskResult.trackingId =
                                        face.trackingId?.toString();
                                    if (isNewFace) {
                                        isNewFace = false
                                        var showMessage = MyApplication.getInstance().utils.selectMessageFromVerbalList(
                                            "UnknownRemoveFaceMask",
                                            MyApplication.getInstance().utils.getAppLanguage(),
                                            "",
                                            result
                                        )
                                        // The spoken message carries the tracking ID after a '^'
                                        // separator.
                                        var showTrackingId = "$showMessage^${face.trackingId}"
                                        messageToSpeak(
                                            face.trackingId!!.toString(),
                                            showTrackingId,
                                            MyApplication.getInstance().utils.getAppLanguage()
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

                                    // Recognition returns a distance, where smaller means closer.
                                    result = videoDetectorClassifier.recognizeImage(
                                        face.trackingId?.toString(),
                                        croppedFace,
                                        boundingBox,
                                        faceDirection
                                    )


                                    // A match needs a non-"0" rider ID and a distance in (0,
                                    // FACE_CONFIDENCE_LEVEL]. A distance of 0 counts as no match.
                                    if (!result.riderId.equals("0") &&
                                        result.distance > 0 &&
                                        (result.distance <= MyApplication.getInstance().utils.getFACE_CONFIDENCE_LEVEL())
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


                                        if (result.distance > 0 && result.distance <= (MyApplication.getInstance().utils.getFACE_CONFIDENCE_LEVEL())) {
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
                                                var diff = MyApplication.getInstance().utils.calculateDateTimeDifference(
                                                    unRecognizeTimeList[face.trackingId!!]!!, true
                                                )


                                                // Adds at most one sample per interval for each
                                                // track. abs() makes the check independent of the
                                                // sign of the difference.
                                                if (abs(diff) >= 3) {
                                                    var isGoodFaceToAdd: Boolean


                                                    // Non-profile sides need both eyes above 0.8 and a
                                                    // smile below 0.30. LEFT and RIGHT samples are
                                                    // accepted as they are.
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

                            // The location is always the frame-space box, whichever branch
                            // produced the result.
                            result.location =boundingBox

                                // croppedFaces is only appended to here. updateResults receives
                                // the whole list.
                                croppedFaces.add(result)

                            if (MyApplication.getInstance().sharedPrefManager.getIvoOperationMode() == 1) {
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
            // Any exception ends the loop for this frame. updateResults still runs with whatever
            // was added before it.
            MyApplication.getInstance().utils.writeLogFile(
                "DetectorActivity",
                "Exception in DetectorActivity:onFacesDetected:${ex.localizedMessage}"
            )
        }

        updateResults(croppedFaces)
    }

}
