/*
 * Handles each face-detection result for DetectorActivity, using its noFace field as a count of
 * consecutive empty results.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.graphics.Matrix
import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.face.Face
import com.ralleren.ivo.MyApplication

class FacesSuccessListener(val detector: DetectorActivity, val transform: Matrix) : OnSuccessListener<List<Face>> {
    override fun onSuccess(faces: List<Face>) {
        if (faces.isEmpty()) {
            detector.noFace += 1
            // On the third empty result in a row, the face is marked unavailable, the count is
            // reset and results are refreshed from croppedFaces; readyForNextImage is not called
            // on this path.
            if (detector.noFace >= 3) {
                detector.faceAvailable = false
                detector.noFace = 0
                detector.updateResults(detector.croppedFaces)
                Log.d("NoFace", "No Faces")
                MyApplication.getInstance().utils.writeLogFile("NoFaces", "scanFaces:NoFaces")
            } else {
                // Below three empty results, only the next frame is requested.
                detector.readyForNextImage()
            }
            return
        }
        if ((faces.isNotEmpty())) {
            detector.noFace = 0
            // Any detected face resets the empty count, and the faces are handed to
            // onFacesDetected through runInBackground.
            detector.runInBackground { detector.onFacesDetected(transform, faces) }
        }
    }
}
