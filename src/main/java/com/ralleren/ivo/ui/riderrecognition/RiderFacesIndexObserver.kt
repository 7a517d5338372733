/*
 * Turns a rider-faces response into face entries for the activity's classifier and updates the
 * fetch progress views. On success, it works on an IO coroutine. For each rider it builds a
 * SimilarityClassifier.Recognition with the trip details. It then decodes every non-empty Base64
 * face image to a bitmap and passes it to riderImageFromBackOfficeProcessing. After the loop it
 * sorts the rider list, sets the activity's fetch flags and hides the fetch views on the main
 * thread. On error it sets the same flags and reports the message; any other status is ignored.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.lifecycle.Observer

import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.data.models.responses.RiderFacesIndexBasedResponse
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import com.ralleren.ivo.utils.Resource
import com.ralleren.ivo.utils.Status
import com.ralleren.ivo.utils.Utils

import es.dmoral.toasty.Toasty

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: every flag, view and classifier it changes belongs to the activity it
 * is given.
 */
class RiderFacesIndexObserver(private val activity: DetectorActivity) : Observer<Resource<RiderFacesIndexBasedResponse>> {

    override fun onChanged(listResource: Resource<RiderFacesIndexBasedResponse>) {

        listResource?.let {

            when (listResource.status) {

                Status.SUCCESS -> {

                    // If a SUCCESS carries null data, nothing happens: the flags are not reset and
                    // the fetch views stay visible.
                    listResource.data?.let { resp ->

                        Utils.appRefreshFirstTime = false
                        // Logs the whole response as text before any rider is processed.
                        MyApplication.getInstance().utils.writeLogFile("RiderFacesIndexBasedAPI", resp.toString())

                        // Bitmap decoding and face processing run off the main thread in a new
                        // scope that this class never cancels.
                        CoroutineScope(Dispatchers.IO).launch {

                        // Each rider is wrapped in its own try, so a failure in one rider is
                        // logged and the loop moves on to the next.
                        for (riderFaceLocalObject in resp.riderFaces) {

                            try {
                                Log.d("FacesBB", riderFaceLocalObject.riderID)

                                //Create SimilarityClassifier.Recognition object (riderFaceBB) with required data and then call
                                // riderImageFromBackOfficeProcessing() for each available face image
                                val riderFaceBB = SimilarityClassifier.Recognition(
                                    riderFaceLocalObject.riderID,
                                    riderFaceLocalObject.riderName,
                                    riderFaceLocalObject.straightFaceBase64,
                                    0f,
                                    RectF()
                                )

                                //Rider Data
                                riderFaceBB.programId = riderFaceLocalObject.programID.toString()
                                // Zero, negative or non-numeric numbers are stored as an empty
                                // string, so "0" becomes "" and "1234" stays "1234".
                                riderFaceBB.confirmationNo = if ((riderFaceLocalObject.confirmationNo.toLongOrNull() ?: 0) > 0) {
                                    riderFaceLocalObject.confirmationNo
                                } else {
                                    ""
                                }
                                // Takes the time at which this device processed the face, not a
                                // time sent by the server.
                                riderFaceBB.faceCreationTime = MyApplication.getInstance().utils.currentDataTime(0)
                                riderFaceBB.riderLanguage = riderFaceLocalObject.riderLang
                                riderFaceBB.isOnBoardedTrip = riderFaceLocalObject.isOnBoardedTrip
                                riderFaceBB.puAddress = riderFaceLocalObject.PUAddress
                                riderFaceBB.puLat = riderFaceLocalObject.PULat
                                riderFaceBB.puLng = riderFaceLocalObject.PULng
                                try {
                                    // Parsing and then calling toString stores the Date's default
                                    // text form, not the server's original string. If parsing
                                    // fails, the field stays empty and the rider is still
                                    // processed.
                                    riderFaceBB.pickUpDateTime = activity.dateTimeFormat.parse(riderFaceLocalObject.PUDateTime).toString()
                                } catch (exception: java.lang.Exception) {
                                    riderFaceBB.pickUpDateTime = ""
                                    MyApplication.getInstance().utils.writeLogFile(
                                        "RiderFacesVehicleBasedAPI", "[Exception in DetectorActivity:fetchRiderFacesIndexBasedApi:] [${exception.localizedMessage}]"
                                    )
                                }
                                riderFaceBB.doAddress = riderFaceLocalObject.DOAddress
                                riderFaceBB.doLat = riderFaceLocalObject.DOLat
                                riderFaceBB.doLng = riderFaceLocalObject.DOLng
                                try {
                                    riderFaceBB.doDateTime = activity.dateTimeFormat.parse(riderFaceLocalObject.DODateTime).toString()
                                } catch (exception: java.lang.Exception) {
                                    riderFaceBB.doDateTime = ""
                                    MyApplication.getInstance().utils.writeLogFile(
                                        "RiderFacesVehicleBasedAPI", "[Exception in DetectorActivity:fetchRiderFacesIndexBasedApi:] [${exception.localizedMessage}]"
                                    )
                                }
                                riderFaceBB.paymentMethod = riderFaceLocalObject.PaymentMethod
                                riderFaceBB.fare = riderFaceLocalObject.Fare

                                // One variable is reused for each direction's decoded bitmap.
                                var bmp: Bitmap

                                // Left, right, up and down images are optional: an empty string
                                // skips that direction. Each of these calls passes false.
                                if (riderFaceLocalObject.leftFaceBase64.isNotEmpty()) {
                                    bmp = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFaceLocalObject.leftFaceBase64)
                                    activity.riderImageFromBackOfficeProcessing(riderFaceBB, bmp, "cropLeftFace", FaceDirection.LEFT, false)
                                }

                                if (riderFaceLocalObject.rightFaceBase64.isNotEmpty()) {
                                    bmp = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFaceLocalObject.rightFaceBase64)
                                    activity.riderImageFromBackOfficeProcessing(riderFaceBB, bmp, "cropRightFace", FaceDirection.RIGHT, false)
                                }

                                if (riderFaceLocalObject.upFaceBase64.isNotEmpty()) {
                                    bmp = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFaceLocalObject.upFaceBase64)
                                    activity.riderImageFromBackOfficeProcessing(riderFaceBB, bmp, "cropUpFace", FaceDirection.UP, false)
                                }

                                if (riderFaceLocalObject.downFaceBase64.isNotEmpty()) {
                                    bmp = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFaceLocalObject.downFaceBase64)
                                    activity.riderImageFromBackOfficeProcessing(riderFaceBB, bmp, "cropDownFace", FaceDirection.DOWN, false)
                                }

                                // The straight image is checked after trimming, so whitespace-only
                                // counts as missing and the rider is removed from the classifier
                                // instead. It is handled last and is the only call that passes
                                // true.
                                if (riderFaceLocalObject.straightFaceBase64.trim().isNullOrEmpty()) {
                                    activity.videoDetectorClassifier.remove(riderFaceBB)
                                } else {
                                    bmp = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFaceLocalObject.straightFaceBase64)
                                    activity.riderImageFromBackOfficeProcessing(riderFaceBB, bmp, "cropStraightFace", FaceDirection.FRONT, true)
                                }
                            } catch (e: Exception) {

                                // Records the failed rider's exception under the same tag as the
                                // response log; the rider is skipped from that point on.
                                MyApplication.getInstance().utils.writeLogFile(
                                    "RiderFacesIndexBasedAPI", "[Exception in DetectorActivity:fetchRiderFacesIndexBasedApi:loop] [${e.localizedMessage}]"
                                )

                            }
                        }

                        //Sort Rider List
                        activity.sortRiderList()

                        // Set from the IO coroutine after sorting, so a reader of these flags sees
                        // the load as finished only after the list is sorted.
                        activity.facesPulledFromBackOffice = true
                        activity.isRefreshFacesInProgress = false

                        // Android views may only be changed on the main thread, so hiding them is
                        // posted to the Main dispatcher.
                        CoroutineScope(Dispatchers.Main).launch {
                            activity.tvFetchRiderFaces.visibility = View.GONE
                            activity.progressBar.visibility = View.GONE
                        }
                        }
                    }
                }

                // Sets the same flags as the success path, so the activity treats a failed fetch
                // as finished and not in progress.
                Status.ERROR -> {
                    activity.facesPulledFromBackOffice = true
                    activity.isRefreshFacesInProgress = false

                    // This branch changes the view directly on the observer's calling thread. Only
                    // the fetch text is hidden here; the progress bar is left as it is.
                    activity.tvFetchRiderFaces.visibility = View.GONE
                    MyApplication.getInstance().utils.writeLogFile("RiderFacesIndexBasedAPI", listResource.message.toString())
                    // Shows the server message in a long error toast; a null message appears as
                    // "null" in both the log and the toast.
                    Toasty.error(activity, "Error in RiderFacesIndexBasedAPI :${listResource.message}", Toast.LENGTH_LONG, true).show()

                }

                else -> {}
            }
        }
    }
}
