package com.ralleren.ivo.ui.riderrecognition

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ImageReader
import android.util.Log
import android.view.View
import android.widget.TextView
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetector
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.RecognizedRider
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.riderrecognition.customview.OverlayView
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import org.json.JSONObject
import java.util.ArrayList

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {
    private var messageToSpeak = ""
    private var frameToCropTransform: Matrix? = null
    private var objectFrameToCropTransform: Matrix? = null
    private var graphicOverlayQRC: GraphicOverlay? = null
    private var vehicleDialog: Dialog? = null
    private var settingsDialog: Dialog? = null
    private lateinit var tvStatus: TextView
    private var videoStreamFaceDetector: FaceDetector? = null
    private lateinit var trackingOverlay: OverlayView
    private lateinit var rgbFrameBitmap: Bitmap
    private lateinit var croppedBitmap: Bitmap
    private lateinit var objectCroppedBitmap: Bitmap
    private lateinit var portraitBmp: Bitmap
    private var sensorOrientation: Int? = null

    internal var addNewFaceDialog: Dialog? = null

    internal var facesPulledFromBackOffice: Boolean = false

    internal val croppedFaces: ArrayList<SimilarityClassifier.Recognition> = ArrayList()

    companion object {
        lateinit var detectorActivity: DetectorActivity
    }

    override fun processImage() {
        try {
            trackingOverlay.postInvalidate()

            // Each row is previewWidth pixels wide, so the stride equals the preview width and the
            // whole preview fills the bitmap.
            rgbFrameBitmap.setPixels(getRgbBytes(), 0, previewWidth, 0, 0, previewWidth, previewHeight)
            //Mirror for Object Detection Frame
            objectCroppedBitmap?.let {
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
            // Both crops are drawn only after rgbFrameBitmap has been flipped, so they copy the
            // mirrored frame rather than the raw preview.
            Canvas(objectCroppedBitmap).drawBitmap(rgbFrameBitmap, objectFrameToCropTransform!!, null)
            Canvas(croppedBitmap).drawBitmap(rgbFrameBitmap, frameToCropTransform!!, null)

            val cropToFrameTransform: Matrix
            // Maps the mirrored frame into portraitBmp. The same matrix goes to
            // ScanFacesSuccessListener. If sensorOrientation is still null, the !! throws and the
            // catch below redraws the last results.
            cropToFrameTransform = createTransform(
                rgbFrameBitmap.width, rgbFrameBitmap.height,
                portraitBmp.width,
                portraitBmp.height,
                sensorOrientation!!
            )
            val canvas = Canvas(portraitBmp)
            canvas.drawBitmap(rgbFrameBitmap, cropToFrameTransform, null)

            // Rotation is 0 because the transform above has already turned the frame into
            // portraitBmp.
            val inputImage = InputImage.fromBitmap(portraitBmp, 0)

            val inputImageCroppedBitmap = InputImage.fromBitmap(croppedBitmap, 0)

            // A new scan starts only after faces have been pulled, while no dialog is showing and
            // tvStatus is GONE. Otherwise the frame just redraws the faces already in
            // croppedFaces.
            if (facesPulledFromBackOffice) {
                if (settingsDialog != null && settingsDialog!!.isShowing) {
                    // while a dialog is open no new scan is started, only the current results are drawn
                } else if (vehicleDialog != null && vehicleDialog!!.isShowing) {
                } else if (addNewFaceDialog != null && addNewFaceDialog!!.isShowing) {
                } else if (tvStatus.visibility == View.GONE) {
                    // Faces from the previous frame are dropped before the new scan. The early
                    // return skips updateResults, since the list was just emptied.
                    croppedFaces.clear()
                    Log.d("MyFindings", "Clear Faces")
                    scanQRC(inputImage)
                    scanFaces(inputImageCroppedBitmap, cropToFrameTransform)
                    return
                }
            }
            updateResults(croppedFaces)
        } catch (ex: Exception) {
            // The overlay is still redrawn with the last faces when any step of the frame fails.
            updateResults(croppedFaces)
            val myLog: String = """[Exception in DetectorActivity:processImage] [${ex.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", myLog)
        }
    }

    private fun scanFaces(image: InputImage, cropToFrameTransform: Matrix) {
        try {
            // With no face detector set, no face scan runs and nothing is drawn from this path.
            val result = videoStreamFaceDetector?.process(image)
            result?.addOnSuccessListener(ScanFacesSuccessListener(this, cropToFrameTransform))
        } catch (ex: Exception) {
            updateResults(croppedFaces)
            val myLog: String = """[Exception in DetectorActivity:scanFaces] [${ex.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", myLog)
        }
    }

    private fun scanQRC(impImage: InputImage) {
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
            val result =
                scanner.process(impImage)
                    .addOnSuccessListener { barcodes ->
                        var objBarcodeGraphic: BarcodeGraphic
                        // The overlay is cleared before the loop, so only codes from this frame
                        // are drawn.
                        graphicOverlayQRC!!.clearQRC()
                        for (barcode in barcodes) {
                            val bounds = barcode.boundingBox
                            val boundingBox = RectF(bounds)
                            objBarcodeGraphic = BarcodeGraphic(graphicOverlayQRC, barcode)
                            graphicOverlayQRC!!.addQRC(objBarcodeGraphic)
                            Log.d("BB", "QRC: $boundingBox")
                            val rawValue = barcode.rawValue
                            // A code with a null or blank value still gets a box, but no rider
                            // handling and no invalid-code message.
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
                                        // A missing key gives "". A value that is not JSON throws,
                                        // lands in the catch below and reaches
                                        // invalidQRCMessage("", false).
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
                                    // A RiderID of two characters or fewer is reported as invalid,
                                    // with the id passed along.
                                    if (riderID.length > 2) {
                                        // The three parts are joined with no separator, e.g.
                                        // "1234" + "7" + "AB9" gives "12347AB9".
                                        val identificationKey: String = riderID+programId+confirmationNo

                                        recognizedRider = MultiBoxTracker.recognizedRiders[identificationKey]

                                        if (MultiBoxTracker.recognizedRiders.size != 0 && recognizedRider != null) {
                                            if (MyApplication.getInstance().utils.calculateDateTimeDifference(recognizedRider.recognitionTime, true) < 0) {
                                                // this rider is in debounce time
                                                continue
                                            }
                                        }
                                        // Confidence is fixed at 1 and the box is empty, because
                                        // the match comes from the code and not from a face.
                                        result = SimilarityClassifier.Recognition(riderID, riderName, "", 1f, RectF())
                                        result.programId = programId
                                        result.confirmationNo = confirmationNo
                                        var onbReqSentFlag: Boolean
                                        if (recognizedRider != null) {

                                            // Check whether an onboarding request was already sent for this rider.
                                            onbReqSentFlag = false
                                            // Every rider with the same riderKey is checked; the
                                            // last match decides the flag.
                                            for (objList in MultiBoxTracker.recognizedRiders) {
                                                if (objList.value.riderKey == recognizedRider.riderKey) {
                                                    onbReqSentFlag = objList.value.onBoardingRequestSent
                                                }
                                            }
                                        } else {
                                            // The key is the current millis followed by the id,
                                            // e.g. 1000 and "1234" give "10001234".
                                            val myRiderKey = System.currentTimeMillis().toString() + riderID
                                            val recognizedRiderTime = MyApplication.getInstance().utils.currentDataTime(0)
                                            recognizedRider = RecognizedRider(myRiderKey, confirmationNo, result, recognizedRiderTime,isValidRiderQRCEntryFlag = true,false)
                                            onbReqSentFlag = false
                                        }

                                        // The greeting and the onboarding call happen only when no
                                        // request is marked as sent for this rider.
                                        if (!onbReqSentFlag) {
                                            val messageToSpeak2show = MyApplication.getInstance().utils.selectMessageFromVerbalList("Greeting", MyApplication.getInstance().utils.appLanguage, riderName, result)

                                            DetectorActivity.detectorActivity.messageToSpeak("", messageToSpeak2show, MyApplication.getInstance().utils.appLanguage)
                                            // The rider is stored before onBoardingAPI runs, so
                                            // later frames find it and apply the debounce check. A
                                            // new rider enters the map only here.
                                            MultiBoxTracker.recognizedRiders[identificationKey] = recognizedRider!!

                                            onBoardingAPI("",
                                                rawValue, "", riderID, "", recognizedRider.riderKey, "", "")
                                            Log.d("scanBarcodes", "scanBarcodes:onBoardingAPI")
                                        }
                                        // Skips the invalid-code message below, which is meant
                                        // only for payloads that failed to parse.
                                        continue
                                    } else {
                                        invalidQRCMessage(riderID, true)
                                        continue
                                    }
                                } catch (e: Exception) {
                                    // an unreadable payload is reported by the message below
                                }

                                // Reached only when reading the payload threw.
                                invalidQRCMessage("", false)
                            }
                        }
                    }
                    .addOnFailureListener(ScanQrcFailureListener)
            // [END run_detector]
        } catch (ex: Exception) {
            // This catch covers only building and starting the scan. The success listener runs
            // later, outside this try.
            updateResults(croppedFaces)
            val myLog: String = "[Exception in DetectorActivity:scanQRC]  [${ex.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", myLog)
        }
    }
}
