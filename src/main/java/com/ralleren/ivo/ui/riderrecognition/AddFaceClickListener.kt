/*
 * Checks the three text fields and the captured face image from the new-face dialog, then copies
 * them onto the given recognition and registers it. Only the first empty value is reported by
 * toast, and nothing is registered until all four are non-empty. On success the same recognition
 * object is stored on the activity, sent to the activity's API call and registered with the video
 * classifier.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.view.View
import android.widget.EditText
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddFaceClickListener(
    private val activity: DetectorActivity,
    private val etFaceName: EditText,
    private val etRiderID: EditText,
    private val etProgID: EditText,
    private val faceBase64: String,
    private val recognition: SimilarityClassifier.Recognition,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val faceName = etFaceName.text.toString()
        val riderID = etRiderID.text.toString()
        val progID = etProgID.text.toString()

        // Checks run in form order, so if both name and rider ID are empty, only "Enter name" is
        // shown.
        if(faceName.isEmpty()){
            MyApplication.getInstance().utils.showToast(activity, "Enter name", false, "DetectorActivity")
        }else if(riderID.isEmpty()){
            MyApplication.getInstance().utils.showToast(activity, "Enter Rider ID", false, "DetectorActivity")
        }else if(progID.isEmpty()){
            MyApplication.getInstance().utils.showToast(activity, "Enter Program ID", false, "DetectorActivity")
        }else if(faceBase64.isEmpty()){
            MyApplication.getInstance().utils.showToast(activity, "No Base 64 Face detected", false, "DetectorActivity")
        }else{
            recognition.riderName = faceName
            recognition.riderId = riderID
            recognition.programId = progID
            recognition.confirmationNo = ""
            recognition.faceBase64 = faceBase64

            activity.recognitionToUpdate = recognition
            // Dispatchers.Main queues the API call instead of running it inline, so the dialog is
            // dismissed and the face registered locally before the call starts.
            CoroutineScope(Dispatchers.Main).launch {
                activity.registerRiderFaceApi(recognition.faceBase64, recognition)
            }
            activity.addNewFaceDialog!!.dismiss()
            activity.videoDetectorClassifier.register(recognition)
        }
    }
}
