/*
 * Applies each state of the onboarding request to DetectorActivity. Loading shows the progress
 * bar. Error clears the in-process flag, calls updateBottomFaces and shows a toast. On success, a
 * delayed OnBoardingStatusTask is scheduled and the response message is spoken. The rider named in
 * the response is then written into MultiBoxTracker's shared rider maps and into the activity's
 * lists. This happens either by updating a recognition already stored under msgkey, or by
 * promoting the unrecognized face whose tracking id the response returns.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.graphics.Color
import android.graphics.RectF
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.RecognizedRider
import com.ralleren.ivo.data.models.responses.OnBoardingResponse
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import com.ralleren.ivo.utils.Resource
import com.ralleren.ivo.utils.Status
import es.dmoral.toasty.Toasty

class OnBoardingObserver(private val detector: DetectorActivity) : Observer<Resource<OnBoardingResponse>> {

    override fun onChanged(value: Resource<OnBoardingResponse>) {
        value?.let { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    detector.progressBar.visibility = View.GONE
                    // With no data payload, only the progress bar changes, and
                    // isOnBoardingInProcess keeps its value.
                    resource.data?.let { riderDetails ->
                        try {
                            // The task is kept on the activity and scheduled once on
                            // hideRiderFaceTimer, 1000 ms later. If java.util.Timer refuses it,
                            // for example because the timer was cancelled or the task was already
                            // scheduled, the catch calls updateBottomFaces at once.
                            detector.hideFaceTimerTask = OnBoardingStatusTask(riderDetails, detector, resource)
                            detector.hideRiderFaceTimer.schedule(detector.hideFaceTimerTask, 1000)
                        } catch (ex: Exception) {
                            val message = "[Exception in DetectorActivity:onBoardingAPI:hiding bottom faces] [${ex.localizedMessage}]".trimIndent()
                            MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", message)
                            detector.updateBottomFaces(true, detector.ivFace1, "", "")
                        }
                        // Logging and speaking run whether or not scheduling the task succeeded.
                        MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", riderDetails.toString())
                        Log.d("onBoardingAPI", riderDetails.toString())
                        detector.messageToSpeak("", riderDetails.responseMessage, riderDetails.riderLang)
                        // The tracking id is the key into MultiBoxTracker.unRecognizedRiders; when
                        // it is empty, no unrecognized face is promoted.
                        val trackingID = riderDetails.unknownFaceImageID
                        val geoFenceStatus = riderDetails.aoBSuccessful
                        val retry = MyApplication.getInstance().utils.IVORetryKnownRiderAOBTimer / 60
                        // currentDataTime receives 0 when aoBSuccessful is true, and otherwise
                        // IVORetryKnownRiderAOBTimer divided by 60; for example, 300 gives 5.
                        val lastAOBTime = if (geoFenceStatus) {
                            MyApplication.getInstance().utils.currentDataTime(0)
                        } else {
                            MyApplication.getInstance().utils.currentDataTime(retry)
                        }
                        // Known-rider path. Each recognizedRiders entry whose riderKey equals
                        // msgkey is stored again under riderID + programID + confirmationNo, with
                        // no separator. For example, rider "12", program "7" and confirmation "A3"
                        // give the key "127A3".
                        if (riderDetails.riderID.isNotEmpty() && riderDetails.riderName.isNotEmpty()) {
                            for (ent in MultiBoxTracker.recognizedRiders.entries) {
                                try {
                                    if (ent.value.riderKey == riderDetails.msgkey) {
                                        // The existing recognition is mutated in place, so the new
                                        // RecognizedRider and recognizedRiderList share that one
                                        // instance with its updated name, ids and green color.
                                        val knownRecognition = ent.value.recognition
                                        val knownRider = RecognizedRider(riderDetails.msgkey, riderDetails.confirmationNo, knownRecognition, lastAOBTime, geoFenceStatus, geoFenceStatus)
                                        MultiBoxTracker.recognizedRiders[riderDetails.riderID + riderDetails.programID + riderDetails.confirmationNo] = knownRider
                                        knownRecognition.riderName = riderDetails.riderName
                                        knownRecognition.riderId = riderDetails.riderID
                                        knownRecognition.programId = riderDetails.programID
                                        knownRecognition.confirmationNo = riderDetails.confirmationNo
                                        knownRecognition.color = Color.GREEN
                                        knownRecognition.isOnBoardedTrip = geoFenceStatus
                                        // recognizedRiderList is keyed by the recognition's
                                        // tracking id converted to Int.
                                        detector.recognizedRiderList[knownRecognition.trackingId.toInt()] = knownRecognition
                                    }
                                } catch (ex: Exception) {
                                    // A failure on one entry is only logged, and the loop goes on
                                    // with the next entry.
                                    val message = "[Exception in DetectorActivity:onBoardingAPI:Known rider parsing] [${ex.localizedMessage}]".trimIndent()
                                    MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", message)
                                }
                            }
                        }
                        // Unknown-rider path, which needs a tracking id plus a rider id and name.
                        // When the known-rider path also ran, this path writes the same
                        // recognizedRiders key later, so its value is the one kept.
                        if (trackingID.isNotEmpty() && riderDetails.riderID.isNotEmpty() && riderDetails.riderName.isNotEmpty()) {
                            detector.isOnBoardingInProcess = false
                            val unknownRider = MultiBoxTracker.unRecognizedRiders[trackingID]
                            if (unknownRider != null) {
                                // getRiderData may return a stored recognition for this rider,
                                // program and confirmation number. When it returns null, a new
                                // Recognition is built from the response, the Base64 face image,
                                // the captured distance and an empty RectF.
                                var unknownRecognition = detector.getRiderData(riderDetails.riderID, riderDetails.programID, riderDetails.confirmationNo)
                                try {
                                    val encodedImageString = MyApplication.getInstance().utils.convertBitmapToBase64(unknownRider.faceBitmap)
                                    if (unknownRecognition == null) {
                                        unknownRecognition = SimilarityClassifier.Recognition(riderDetails.riderID, riderDetails.riderName, encodedImageString, unknownRider.distance, RectF())
                                    }
                                    // The captured bitmap fills the pose slot chosen by the first
                                    // letter of recognizedSide: F straight, L left, R right, U up,
                                    // D down. Any other letter fills no slot.
                                    if (unknownRider.recognizedSide.startsWith("F")) {
                                        unknownRecognition!!.straightFaceBitmap = unknownRider.faceBitmap
                                    } else if (unknownRider.recognizedSide.startsWith("L")) {
                                        unknownRecognition!!.faceLeftImage = unknownRider.faceBitmap
                                    }
                                    if (unknownRider.recognizedSide.startsWith("R")) {
                                        unknownRecognition!!.faceRightImage = unknownRider.faceBitmap
                                    }
                                    if (unknownRider.recognizedSide.startsWith("U")) {
                                        unknownRecognition!!.faceUpImage = unknownRider.faceBitmap
                                    }
                                    if (unknownRider.recognizedSide.startsWith("D")) {
                                        unknownRecognition!!.faceDownImage = unknownRider.faceBitmap
                                    }
                                    // Tracking id, extra and side come from the captured face;
                                    // program, confirmation number, language and onboarding flag
                                    // come from the response.
                                    unknownRecognition.trackingId = unknownRider.trackingID
                                    unknownRecognition.setExtra(unknownRider.extra)
                                    unknownRecognition.programId = riderDetails.programID
                                    unknownRecognition.recognizedSide = unknownRider.recognizedSide
                                    unknownRecognition.confirmationNo = riderDetails.confirmationNo
                                    unknownRecognition.color = Color.GREEN
                                    unknownRecognition.isOnBoardedTrip = geoFenceStatus
                                    unknownRecognition.riderLanguage = riderDetails.riderLang
                                    // When no embeddings came with the face, they are computed
                                    // here from its bitmap with staticImageDetectorClassifier,
                                    // before the recognition is stored and registered.
                                    if (unknownRecognition.extra == null) {
                                        unknownRecognition.setExtra(detector.staticImageDetectorClassifier.createEmbeddings(unknownRider.faceBitmap, unknownRecognition))
                                    }

                                    val knownRider = RecognizedRider(riderDetails.msgkey, riderDetails.confirmationNo, unknownRecognition, lastAOBTime, geoFenceStatus, geoFenceStatus)
                                    MultiBoxTracker.recognizedRiders[riderDetails.riderID + riderDetails.programID + riderDetails.confirmationNo] = knownRider
                                    detector.recognizedRiderList[unknownRecognition.trackingId.toInt()] = unknownRecognition
                                    // The promoted recognition is registered with the video
                                    // classifier, besides being written to both shared
                                    // collections.
                                    detector.videoDetectorClassifier.register(unknownRecognition)

                                    detector.deleteSpokenMessage(unknownRider.trackingID)

                                    // The face is removed from the unrecognized collections as the
                                    // last step, so an exception in any earlier step leaves it in
                                    // unRecognizedRiders and unknownRecognizedList.
                                    MultiBoxTracker.unRecognizedRiders.remove(trackingID)
                                    detector.unknownRecognizedList.remove(unknownRider.trackingID.toInt())
                                } catch (ex: Exception) {
                                    val message = "[Exception in DetectorActivity:onBoardingAPI:unKnown rider parsing] [${ex.localizedMessage}]".trimIndent()
                                    MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", message)
                                }
                            }
                        } else {
                            // Responses without full rider data also clear the in-process flag.
                            detector.isOnBoardingInProcess = false
                            // A tracking id with no matching unrecognized rider is logged; an
                            // empty tracking id leads to no further work.
                            if (trackingID.isNotEmpty()) {
                                val unknownRider = MultiBoxTracker.unRecognizedRiders[trackingID]
                                if (unknownRider != null) {
                                    val rc = detector.unknownRecognizedList[unknownRider.trackingID.toInt()]
                                    if (rc != null) {
                                        detector.unknownRecognizedList[unknownRider.trackingID.toInt()] = rc
                                    }
                                } else {
                                    MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", "[Exception in DetectorActivity:onBoardingAPI:Tracking id don't exist in on-boarding response]")
                                }
                            }
                        }
                    }
                }
                // The rider maps are left untouched. The same updateBottomFaces call used when
                // scheduling fails is made here, and the message is logged and shown as a long
                // toast.
                Status.ERROR -> {
                    detector.isOnBoardingInProcess = false
                    detector.progressBar.visibility = View.GONE
                    detector.updateBottomFaces(true, detector.ivFace1, "", "")
                    MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", resource.message.toString())
                    Toasty.error(detector, "Error in onBoardingAPI :"+resource.message, Toast.LENGTH_LONG, true).show()
                }
                Status.LOADING -> {
                    detector.progressBar.visibility = View.VISIBLE
                }
            }
        }
    }
}
