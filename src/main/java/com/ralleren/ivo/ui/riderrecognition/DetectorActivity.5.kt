package com.ralleren.ivo.ui.riderrecognition

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Typeface
import android.media.ImageReader
import android.util.Size
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.riderrecognition.customview.OverlayView
import com.ralleren.ivo.ui.riderrecognition.detector.TFFaceDetectionAPIModel
import com.ralleren.ivo.ui.riderrecognition.detector.TFFaceMaskDetectionModel
import com.ralleren.ivo.ui.riderrecognition.env.BorderedText
import com.ralleren.ivo.ui.riderrecognition.env.ImageUtils
import com.ralleren.ivo.ui.riderrecognition.tflite.MaskClassifier
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import ralleren.ivo.R

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener,
    MessageListener
{
    private var cropToFrameTransform: Matrix? = null
    private lateinit var trackingOverlay: OverlayView
    private var sensorOrientation: Int? = null

    private var borderedText: BorderedText? = null

    private lateinit var rgbFrameBitmap: Bitmap

    private var croppedBitmap: Bitmap? = null
    private var objectCroppedBitmap: Bitmap? = null
    private var portraitBmp: Bitmap? = null
    private var faceBmp: Bitmap? = null
    private var faceMaskBmp: Bitmap? = null


    private var tracker: MultiBoxTracker? = null

    private lateinit var container:FrameLayout
    private var graphicOverlayQRC: GraphicOverlay? = null

    lateinit var staticImageDetectorClassifier: SimilarityClassifier
    lateinit var videoDetectorClassifier: SimilarityClassifier
    private lateinit var videoMaskDetectorClassifier: MaskClassifier

    private var frameToCropTransform: Matrix? = null
    private var objectFrameToCropTransform: Matrix? = null
    private var objectCropToFrameTransform: Matrix? = null

    suspend fun deleteFacesFromDB(recognition : SimilarityClassifier.Recognition) : Int {
        try {
            // Faces whose creation time gives a difference below 12 are kept, and 0 is returned as
            // if nothing was deleted.
            if(MyApplication.getInstance().utils.calculateDateTimeDifference(recognition.faceCreationTime, false) < 12) {
                return 0
            }
            val deleted = MyApplication.getInstance().utils.deleteFaceFromDb(this, recognition)
            return deleted
        }catch (e : Exception){
            MyApplication.getInstance().utils.showToast(this,"""[Exception in DetectorActivity:deleteFacesFromDB] [${e.localizedMessage}]""".trimIndent(),true,"DetectorActivity")
        }
        return 0
    }


    override fun onPreviewSizeChosen(size: Size, rotation: Int) {
        try {
            val textSizePx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10.0f, resources.displayMetrics
            )

            borderedText = BorderedText(textSizePx)
            borderedText!!.setTypeface(Typeface.MONOSPACE)
            tracker = MultiBoxTracker(this)

            try {
                // The 224 input size matches faceMaskBmp, and the 112 sizes below match faceBmp,
                // so crops drawn into those bitmaps fit the models directly.
                videoMaskDetectorClassifier =
                    TFFaceMaskDetectionModel.create(
                        assets,
                        "mask_detector.tflite",
                        "file:///android_asset/mask_labelmap.txt",
                        224
                )
                videoDetectorClassifier = TFFaceDetectionAPIModel.create(
                    assets,
                    "mobile_face_net.tflite",
                    "file:///android_asset/labelmap.txt",
                    112)
                staticImageDetectorClassifier = TFFaceDetectionAPIModel.create(
                    assets,
                    "mobile_face_net.tflite",
                    "file:///android_asset/labelmap.txt",
                    112)
            } catch (e: Exception) {
                MyApplication.getInstance().utils.writeLogFile("DetectorActivity","Classifier could not be initialized")
                triggerRebirth()
            }

            previewWidth = size.width
            previewHeight = size.height

            // Frame rotation relative to the display, e.g. rotation 90 with screen orientation 0
            // gives 90.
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
            // The crop is half the upright frame, e.g. a 640x480 preview at 90 degrees gives
            // target 480x640 and crop 240x320.
            val cropW = (targetW / 2.0).toInt()
            val cropH = (targetH / 2.0).toInt()

            rgbFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
            objectCroppedBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
            croppedBitmap = Bitmap.createBitmap(
                cropW, cropH,
                Bitmap.Config.ARGB_8888
            )

            portraitBmp = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
            faceBmp = Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888)
            faceMaskBmp = Bitmap.createBitmap(224, 224, Bitmap.Config.ARGB_8888)

            frameToCropTransform =
                ImageUtils.getTransformationMatrix(
                    previewWidth, previewHeight,
                    cropW, cropH,
                    sensorOrientation!!,
                    false
                )

            // The inverse maps detections found in the crop back to preview-frame coordinates.
            cropToFrameTransform = Matrix()
            frameToCropTransform?.invert(cropToFrameTransform)

            graphicOverlayQRC!!.setImageSourceInfo(targetW, targetH, true)


            objectFrameToCropTransform =
                ImageUtils.getTransformationMatrix(
                    previewWidth, previewHeight,
                    300, 300,
                    sensorOrientation!!,
                    false
                )

            // Same inverse mapping for the fixed 300x300 object crop.
            objectCropToFrameTransform = Matrix()
            objectFrameToCropTransform?.invert(objectCropToFrameTransform)

            trackingOverlay = findViewById<View>(R.id.tracking_overlay) as OverlayView
            container = findViewById<View>(R.id.container) as FrameLayout

            trackingOverlay.addCallback(
                object : OverlayView.DrawCallback {
                    override fun drawCallback(canvas: Canvas?) {
                        tracker!!.draw(this@DetectorActivity, canvas)
                        // The flag is set only once the overlay has actually drawn.
                        isFragmentInitialized = true
                    }
                })
            // This must run after previewWidth and previewHeight are assigned above, so the
            // tracker scales boxes to the current preview.
            tracker!!.setFrameConfiguration(previewWidth, previewHeight, sensorOrientation!!)
        }catch (e : Exception){
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity","""[Exception in DetectorActivity:onPreviewSizeChosen] [${e.localizedMessage}]""".trimIndent())
        }
        }

    // Returns a new bitmap, and the source is left unchanged.
    private fun createFlippedBitmap(source: Bitmap, xFlip: Boolean, yFlip: Boolean): Bitmap {
        val matrix = Matrix()
        // Scaling by -1 about the centre mirrors the image in place; scaling about the origin
        // would move it out of the bitmap bounds.
        matrix.postScale(
            if (xFlip) -1f else 1f,
            if (yFlip) -1f else 1f,
            source.width / 2f,
            source.height / 2f
        )
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

}
