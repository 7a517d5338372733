/*
 * setFrameConfiguration records the camera frame's size and sensor rotation, and draw needs it to
 * have run first. trackResults swaps in the latest recognitions, and draw maps their frame-space
 * boxes onto the overlay canvas with a label bitmap under each. These instance methods share the
 * tracker's lock, so a draw never sees a half-replaced list. addUnrecognizedFace names a face with
 * a new number and stores it in unRecognizedRiders, which lives in the companion like
 * recognizedRiders and so is shared by every tracker.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.RecognizedRider
import com.ralleren.ivo.classes.UnRecognizedRider
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.ui.riderrecognition.env.ImageUtils
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import ralleren.ivo.R
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the faces found in the latest frame and draws them on the tracking overlay: a box in each
 * recognition's colour with the rider's label below it. The maps in the companion hold the riders
 * seen so far for the whole process.
 */
class MultiBoxTracker(context: Context) {

    companion object {
        /** Riders recognised so far, keyed by riderID + programID + confirmationNo. */
        val recognizedRiders = ConcurrentHashMap<String, RecognizedRider>()

        /** Unknown faces kept so far, keyed by their uniqueID as text. */
        val unRecognizedRiders = ConcurrentHashMap<String, UnRecognizedRider>()

        // Last uniqueID given to an unknown face.
        private var lastUniqueID = 0

        /**
         * Floor for the label width in characters; it keeps maxChar - 2 in the text size at 8 or
         * more, so the division stays positive.
         */
        private const val MIN_LABEL_CHARS = 10
    }

    /**
     * One stroke paint serves every box; its colour is reset for each box.
     */
    private val boxPaint = Paint()
    private val trackedObjects: MutableList<TrackedRecognition> = ArrayList()
    private var frameWidth = 0
    private var frameHeight = 0
    private var sensorOrientation = 0

    /** A recognition with its frame-space box, copied when the results come in. */
    private class TrackedRecognition(val location: RectF, val recognition: SimilarityClassifier.Recognition)

    init {
        boxPaint.style = Paint.Style.STROKE
        /**
         * A 3dp stroke, which is 6 px at density 2.
         */
        boxPaint.strokeWidth = context.resources.displayMetrics.density * 3
        boxPaint.strokeCap = Paint.Cap.ROUND
        boxPaint.strokeJoin = Paint.Join.ROUND
        boxPaint.isAntiAlias = true
    }

    @Synchronized
    fun setFrameConfiguration(width: Int, height: Int, sensorOrientation: Int) {
        frameWidth = width
        frameHeight = height
        this.sensorOrientation = sensorOrientation
    }

    /** Replaces the tracked faces with the recognitions of the latest frame. */
    @Synchronized
    fun trackResults(results: List<SimilarityClassifier.Recognition>) {
        trackedObjects.clear()
        for (result in results) {
            // The RectF is copied, so the tracked box does not follow later changes to the
            // recognition's own location.
            trackedObjects.add(TrackedRecognition(RectF(result.location), result))
        }
    }

    /**
     * Maps the frame onto the canvas, scaled to fit while keeping its aspect ratio, and draws each
     * tracked face's box and label there.
     */
    @Synchronized
    fun draw(context: Context, canvas: Canvas?) {
        try {
            // floorMod keeps negative rotations valid, so -90 gives 90. At 90 or 270 the upright
            // frame has its sides swapped: 640x480 at 270 becomes 480x640, and on a 1080x1920
            // canvas the multiplier is min(2.25, 3.0) = 2.25, giving 1080x1440.
            val rotated = Math.floorMod(sensorOrientation, 180) == 90
            val uprightWidth = if (rotated) frameHeight else frameWidth
            val uprightHeight = if (rotated) frameWidth else frameHeight
            val multiplier = Math.min(
                canvas!!.width / uprightWidth.toFloat(),
                canvas.height / uprightHeight.toFloat()
            )
            val frameToCanvasMatrix: Matrix = ImageUtils.getTransformationMatrix(
                frameWidth,
                frameHeight,
                (multiplier * uprightWidth).toInt(),
                (multiplier * uprightHeight).toInt(),
                sensorOrientation,
                false
            )

            for (tracked in trackedObjects) {
                val rect = RectF(tracked.location)
                frameToCanvasMatrix.mapRect(rect)
                boxPaint.color = tracked.recognition.color
                canvas.drawRect(rect, boxPaint)

                val lines = labelLines(tracked.recognition)
                var maxChar = MIN_LABEL_CHARS
                for (line in lines) {
                    if (maxChar < line.length) maxChar = line.length
                }
                // Room for the first line's offset inside the label and one text line per entry,
                // at the text size drawMultilineText picks for this width.
                val labelPaint = Paint()
                // A 300 px wide box whose longest line has 20 characters gets 300 / 18, about 16.7
                // px. When all lines are short, maxChar stays 10 and the size is 300 / 8 = 37.5.
                labelPaint.textSize = rect.width() / (maxChar - 2)
                val labelHeight = context.resources.getDimension(R.dimen._20sdp) +
                        lines.size * (labelPaint.descent() - labelPaint.ascent())
                // The label's top-left corner sits at the box's bottom-left, so the label hangs
                // under the box.
                canvas.drawBitmap(
                    MyApplication.getInstance().utils.drawMultilineText(false, lines, maxChar, rect, labelHeight),
                    rect.left,
                    rect.bottom,
                    null
                )
            }
        } catch (e: Exception) {
            // Any failure, such as a null canvas, skips the rest of this draw and is logged.
            MyApplication.getInstance().utils.writeLogFile(
                "MultiBoxTracker",
                "[Exception in MultiBoxTracker:draw] [${e.localizedMessage}]"
            )
        }
    }

    /**
     * The label of a face: the name (marked ":Name" so it is drawn bold), the rider and trip
     * numbers when the face belongs to a rider, and "Welcome On Board" once the trip is onboarded.
     */
    private fun labelLines(recognition: SimilarityClassifier.Recognition): ArrayList<String> {
        val lines = ArrayList<String>()
        if (!recognition.riderName.isNullOrEmpty()) {
            lines.add(recognition.riderName + ":Name")
        }
        // Rider id "0" is what TFFaceDetectionAPIModel.recognizeImage returns when no rider is
        // registered, so such a face gets no rider line.
        if (!recognition.riderId.isNullOrEmpty() && recognition.riderId != "0") {
            lines.add("Rider: " + recognition.riderId)
        }
        if (!recognition.confirmationNo.isNullOrEmpty()) {
            lines.add("Trip: " + recognition.confirmationNo)
        }
        if (recognition.isOnBoardedTrip) {
            lines.add("Welcome On Board")
        }
        return lines
    }

    /**
     * Keeps a face no registered rider matched as a new unknown rider under a new uniqueID, and
     * names its recognition "Unknown <uniqueID>". The entry expires after IVORemoveUnknownFaceTimer
     * seconds, counted in whole minutes as for the spoken messages.
     */
    @Synchronized
    fun addUnrecognizedFace(result: SimilarityClassifier.Recognition, faceDirection: FaceDirection) {
        // Numbers start at 1 and only grow for the life of the process.
        lastUniqueID += 1
        val uniqueID = lastUniqueID
        val utils = MyApplication.getInstance().utils

        result.riderName = "Unknown $uniqueID"
        result.unknownFaceId = uniqueID.toString()
        result.color = Color.RED

        // Only the first character of the face direction's name is kept. The expiry argument is
        // the timer divided by 60, so 150 seconds gives 2 minutes and 59 gives 0.
        unRecognizedRiders[uniqueID.toString()] = UnRecognizedRider(
            uniqueID,
            result.trackingId,
            faceDirection.toString().substring(0, 1),
            "",
            result.riderId,
            result.programId,
            result.confirmationNo,
            result.riderName,
            result.straightFaceBitmap,
            result.extra,
            result.distance,
            utils.currentDataTime(utils.IVORemoveUnknownFaceTimer / 60),
            false
        )
    }
}
