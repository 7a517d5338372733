/*
 * Turns the vehicle-based rider faces response into classifier entries and drives the loading
 * views around that fetch. On success it builds one Recognition per rider on an IO coroutine,
 * copying trip details and passing each available directional face image, then the straight face,
 * to the activity's back-office processing. After the loop it sorts the activity's rider list.
 * Back on the main thread it hides the progress views and either chains the index-based fetch or
 * marks the refresh finished. An error also marks the refresh finished, hides the views, and logs
 * and shows the message; loading only shows the progress bar.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.graphics.RectF
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.data.models.responses.RiderFacesVehicleBasedResponse
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import com.ralleren.ivo.utils.Resource
import com.ralleren.ivo.utils.Status
import com.ralleren.ivo.utils.Utils
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class RiderFacesObserver(private val activity: DetectorActivity) : Observer<Resource<RiderFacesVehicleBasedResponse>> {
    override fun onChanged(value: Resource<RiderFacesVehicleBasedResponse>) {
        when (value?.status) {
            Status.SUCCESS -> {
                // A success with no data does nothing, leaving the progress views and the refresh
                // flags untouched.
                value.data?.let { response ->
                    Utils.appRefreshFirstTime = false
                    MyApplication.getInstance().utils.writeLogFile("RiderFacesVehicleBasedAPI", response.toString())
                    // Decoding and processing the images run off the main thread, and the view
                    // updates after the loop are posted back to Main.
                    CoroutineScope(Dispatchers.IO).launch {
                        for (riderFaceObject in response.riderFaces) {
                            // Each rider has its own try, so a failure on one rider, including
                            // image decoding, is logged and the loop goes on to the next.
                            try {
                                Log.d("FacesBB", riderFaceObject.riderID)
                                // The rider ID, name and straight-face string go into the
                                // Recognition along with 0 and an empty RectF.
                                val result = SimilarityClassifier.Recognition(riderFaceObject.riderID, riderFaceObject.riderName, riderFaceObject.straightFaceBase64, 0F, RectF())
                                result.programId = riderFaceObject.programID.toString()
                                // Zero, a negative or a non-numeric value becomes an empty string.
                                result.confirmationNo = if ((riderFaceObject.confirmationNo.toLongOrNull() ?: 0) > 0) riderFaceObject.confirmationNo else ""
                                result.faceCreationTime = MyApplication.getInstance().utils.currentDataTime(0)
                                result.riderLanguage = riderFaceObject.riderLang
                                result.isOnBoardedTrip = riderFaceObject.isOnBoardedTrip
                                result.puAddress = riderFaceObject.PUAddress
                                result.puLat = riderFaceObject.PULat
                                result.puLng = riderFaceObject.PULng
                                try {
                                    // An unparsable pick-up time becomes an empty string and is
                                    // logged without dropping the rider; on success the stored
                                    // value is the parsed date's toString, not the server's text.
                                    result.pickUpDateTime = activity.dateTimeFormat.parse(riderFaceObject.PUDateTime).toString()
                                } catch (e: Exception) {
                                    result.pickUpDateTime = ""
                                    MyApplication.getInstance().utils.writeLogFile("RiderFacesVehicleBasedAPI", """[Exception in DetectorActivity:fetchRiderFacesVehicleBasedApi:] [${e.localizedMessage}]""".trimIndent())
                                }
                                result.doAddress = riderFaceObject.DOAddress
                                result.doLat = riderFaceObject.DOLat
                                result.doLng = riderFaceObject.DOLng
                                try {
                                    // Drop-off time is handled the same way, so a bad value loses
                                    // only this field.
                                    result.doDateTime = activity.dateTimeFormat.parse(riderFaceObject.DODateTime).toString()
                                } catch (e: Exception) {
                                    result.doDateTime = ""
                                    MyApplication.getInstance().utils.writeLogFile("RiderFacesVehicleBasedAPI", """[Exception in DetectorActivity:fetchRiderFacesVehicleBasedApi:] [${e.localizedMessage}]""".trimIndent())
                                }
                                result.paymentMethod = riderFaceObject.PaymentMethod
                                result.fare = riderFaceObject.Fare

                                Log.d("ThreadLocking", "${System.currentTimeMillis()} - Locked")
                                // Side images are processed only when their string is non-empty,
                                // in the fixed order left, right, up, down, each passing false as
                                // the last argument.
                                if (riderFaceObject.leftFaceBase64.isNotEmpty()) {
                                    val faceBitmap = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFaceObject.leftFaceBase64)
                                    activity.riderImageFromBackOfficeProcessing(result, faceBitmap, "cropLeftFace", FaceDirection.LEFT, false)
                                }
                                if (riderFaceObject.rightFaceBase64.isNotEmpty()) {
                                    val faceBitmap = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFaceObject.rightFaceBase64)
                                    activity.riderImageFromBackOfficeProcessing(result, faceBitmap, "cropRightFace", FaceDirection.RIGHT, false)
                                }
                                if (riderFaceObject.upFaceBase64.isNotEmpty()) {
                                    val faceBitmap = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFaceObject.upFaceBase64)
                                    activity.riderImageFromBackOfficeProcessing(result, faceBitmap, "cropUpFace", FaceDirection.UP, false)
                                }
                                if (riderFaceObject.downFaceBase64.isNotEmpty()) {
                                    val faceBitmap = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFaceObject.downFaceBase64)
                                    activity.riderImageFromBackOfficeProcessing(result, faceBitmap, "cropDownFace", FaceDirection.DOWN, false)
                                }

                                // A rider without a straight face image is dropped from the classifier
                                if (riderFaceObject.straightFaceBase64.trim().isEmpty()) {
                                    activity.videoDetectorClassifier.remove(result)
                                } else {
                                    val frontFaceBitmap = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFaceObject.straightFaceBase64)
                                    // The straight face goes last, after any side images for the
                                    // same result, and it is the only call that passes true.
                                    activity.riderImageFromBackOfficeProcessing(result, frontFaceBitmap, "cropStraightFace", FaceDirection.FRONT, true)
                                }
                            } catch (e: Exception) {
                                MyApplication.getInstance().utils.writeLogFile("RiderFacesVehicleBasedAPI", """[Exception in DetectorActivity:fetchRiderFacesVehicleBasedApi:loop] [${e.localizedMessage}]""".trimIndent())
                            }
                        }

                        // Sorting runs once, after every rider has been handled, while still on
                        // the IO coroutine.
                        activity.sortRiderList()
                        CoroutineScope(Dispatchers.Main).launch {
                            activity.tvFetchRiderFaces.visibility = View.GONE
                            activity.progressBar.visibility = View.GONE

                            // toBoolean is true only for "true" in any letter case, so "TRUE"
                            // skips the index-based fetch, while "1" or "yes" still runs it.
                            if (!MyApplication.getInstance().utils.IVODisableFaceDataSync.toBoolean()) {
                                // On this path the observer does not set the completion flags.
                                activity.fetchRiderFacesIndexBasedApi()
                            } else {
                                // With sync disabled, setting both flags ends the refresh here.
                                activity.facesPulledFromBackOffice = true
                                activity.isRefreshFacesInProgress = false
                            }
                        }
                    }
                }
            }
            // An error ends the refresh with the same two flags as the disabled-sync path, and no
            // retry is made.
            Status.ERROR -> {
                activity.facesPulledFromBackOffice = true
                activity.isRefreshFacesInProgress = false
                activity.progressBar.visibility = View.GONE
                activity.tvFetchRiderFaces.visibility = View.GONE
                MyApplication.getInstance().utils.writeLogFile("RiderFacesVehicleBasedAPI", value.message.toString())
                // The message is also shown to the user as a long error toast with its icon.
                Toasty.error(activity, value.message.toString(), Toast.LENGTH_LONG, true).show()
            }
            // Loading only shows the progress bar and leaves the fetch label's visibility
            // unchanged.
            Status.LOADING -> {
                activity.progressBar.visibility = View.VISIBLE
            }
            // A null status is ignored.
            null -> {}
        }
    }
}
