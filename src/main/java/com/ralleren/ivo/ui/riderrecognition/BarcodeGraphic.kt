/*
 * Draws one detected barcode on the camera overlay. It maps the barcode's bounding box into view
 * coordinates and outlines it. It then parses the barcode text as JSON for a rider name, rider ID
 * and confirmation number and draws those lines as a bitmap under the box. draw hands a list and a
 * starting height to createMessagesList, which fills the list, raises the shared maxChar and
 * returns the grown height; when nothing parses, a "Bad QRC" line is used instead. Sizes come from
 * the resources of DetectorActivity's companion detectorActivity, which must be set before this
 * class is constructed or drawn.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.google.mlkit.vision.barcode.common.Barcode
import com.ralleren.ivo.MyApplication
import ralleren.ivo.R
import org.json.JSONObject

/** Graphic for drawing a barcode's bounding box and the rider details read from it within a graphic overlay view. */
class BarcodeGraphic(overlay: GraphicOverlay?, private val barcode: Barcode?) : GraphicOverlay.Graphic(overlay) {

    private val rectPaint: Paint = Paint()
    private val barcodePaint: Paint = Paint()
    private val labelPaint: Paint = Paint()
    /**
     * Line width in characters passed to drawMultilineText; it starts at 10 and is only ever
     * raised, so it carries over from earlier draws of this object.
     */
    private var maxChar = 10
    /**
     * Divisor for the height of each text line; draw reloads it from resources before
     * createMessagesList uses it.
     */
    private var adjustHeight = 10

    init {
        rectPaint.color = MARKER_COLOR
        rectPaint.style = Paint.Style.STROKE
        rectPaint.strokeWidth = STROKE_WIDTH
        barcodePaint.color = TEXT_COLOR
        barcodePaint.textSize = DetectorActivity.Companion.detectorActivity.resources.getDimension(R.dimen._60sdp)
        labelPaint.color = MARKER_COLOR
        labelPaint.style = Paint.Style.FILL

    }

    /**
     * Draws the bounding box of the barcode and the rider details below it on the supplied canvas.
     */
    override fun draw(canvas: Canvas) {
        // Any exception is printed and swallowed, so a failing frame leaves the overlay without
        // this graphic instead of crashing.
        try {

            if (barcode != null) {

                // Draws the bounding box around the BarcodeBlock.
                val rect = RectF(barcode.boundingBox)
                // If the image is flipped, the left will be translated to right, and the right to left.
                val x0 = translateX(rect.left)
                val x1 = translateX(rect.right)
                // min and max keep left below right after translation; for example, x0 300 and x1
                // 100 on a flipped image give left 100 and right 300.
                rect.left = Math.min(x0, x1)
                rect.right = Math.max(x0, x1)
                rect.top = translateY(rect.top)
                rect.bottom = translateY(rect.bottom)
                canvas.drawRect(rect, rectPaint)

                // Renders the rider details at the bottom of the box.
                val mApplication = MyApplication.getInstance()
                val screePoints = mApplication.utils.getScreenWidthHeight(DetectorActivity.Companion.detectorActivity)
                var labeTextSize = DetectorActivity.Companion.detectorActivity.resources.getDimension(R.dimen._20sdp)
                adjustHeight = DetectorActivity.Companion.detectorActivity.resources.getDimension(R.dimen._10sdp).toInt()
                // On screens at least 1920 pixels tall, the starting height comes from _40sdp
                // instead of _20sdp.
                if (screePoints.height >= 1920) {
                    labeTextSize = DetectorActivity.Companion.detectorActivity.resources.getDimension(R.dimen._40sdp)
                    adjustHeight = DetectorActivity.Companion.detectorActivity.resources.getDimension(R.dimen._10sdp).toInt()

                }
                val rider: ArrayList<String> = ArrayList()

                // The returned height is the label text size plus rect.height()/adjustHeight for
                // each line added; with a box 200 tall and adjustHeight 10, each line adds 20.
                var lines = createMessagesList(barcode, rider, labeTextSize, rect)

                // No field gave a line, so a single fallback line is shown, maxChar is raised to
                // at least 7 (its length), and one line of height is added.
                if (rider.isEmpty()) {
                    rider.add("Bad QRC")
                    if (maxChar < 7) {
                        maxChar = 7
                    }
                    lines += rect.height() / adjustHeight
                }

                // The bitmap's top-left is placed at the box's bottom-left corner, so the text
                // sits just under the outline.
                canvas.drawBitmap(mApplication.utils.drawMultilineText(true, rider, maxChar, rect, lines), rect.left, rect.bottom, labelPaint)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The tillNow parameter is shadowed by a var so the height can accumulate. Each field is
     * parsed in its own try block: a missing key, non-JSON text or a null displayValue (thrown at
     * !!) skips only that line. The block order fixes the display order: name, then rider, then
     * trip.
     */
    private fun createMessagesList(barcode: Barcode, messages: ArrayList<String>, tillNow: Float, rectBox: RectF): Float {
        var tillNow = tillNow
        try {

            var riderName: String = JSONObject(barcode.displayValue!!).getString("RiderName")
            // An empty value adds no line and no height.
            if (riderName.length > 0) {
                messages.add(riderName)
                if (maxChar < riderName.length) maxChar = riderName.length
                tillNow += rectBox.height() / adjustHeight
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {

            var riderId: String = JSONObject(barcode.displayValue!!).getString("RiderID")
            if (riderId.length > 0) {
                // The prefix counts toward maxChar; for example, ID "42" becomes "Rider: 42",
                // which is 9 characters.
                riderId = "Rider: ".plus(riderId)
                messages.add(riderId)
                if (maxChar < riderId.length) maxChar = riderId.length
                tillNow += rectBox.height() / adjustHeight
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }


        try {

            var tripId: String = JSONObject(barcode.displayValue!!).getString("ConfirmationNo")

            if (tripId.length > 0) {
                // Same rule as the rider line; "Trip: " plus the confirmation number sets the
                // width if it is the longest line.
                tripId = "Trip: ".plus(tripId)
                messages.add(tripId)
                if (maxChar < tripId.length) maxChar = tripId.length
                tillNow += rectBox.height() / adjustHeight
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return tillNow
    }

    companion object {

        private const val MARKER_COLOR = Color.WHITE
        private const val TEXT_COLOR = Color.BLACK
        private const val STROKE_WIDTH = 4.0f
    }
}
