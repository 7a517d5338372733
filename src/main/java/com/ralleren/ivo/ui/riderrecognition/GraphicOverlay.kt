/*
 * Graphics are added and cleared from any thread under lock, and each change posts a redraw.
 * onDraw holds the same lock while it first rescales from the scanned image's size to the current
 * view size and then lets each graphic draw. Because of that order, translateX and translateY
 * called inside draw use the latest factors. Until setImageSourceInfo gives a non-zero size, the
 * factors stay at 1.0 and image coordinates are drawn unscaled.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * A view that draws graphics over the camera preview. The graphics give their positions in the
 * coordinates of the image that was scanned; setImageSourceInfo tells the overlay that image's
 * size, and Graphic.translateX and translateY map its coordinates to the view.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val lock = Any()
    private val graphics: MutableList<Graphic> = ArrayList()

    private var imageWidth = 0
    private var imageHeight = 0
    private var isImageFlipped = false

    // Image to view scale, worked out from the current view size before the graphics are drawn.
    private var widthScaleFactor = 1.0f
    private var heightScaleFactor = 1.0f

    /** A graphic drawn on the overlay. */
    abstract class Graphic(private val overlay: GraphicOverlay?) {

        abstract fun draw(canvas: Canvas)

        /**
         * Maps an x coordinate of the image to the view. A flipped image is mirrored, so its left
         * edge lands on the right of the view.
         */
        fun translateX(x: Float): Float {
            // With a 480 wide image on a 1080 wide view the factor is 2.25: x 100 maps to 225, or
            // to 1080 - 225 = 855 when flipped.
            val scaled = x * overlay!!.widthScaleFactor
            return if (overlay.isImageFlipped) overlay.width - scaled else scaled
        }

        /** Maps a y coordinate of the image to the view. */
        fun translateY(y: Float): Float {
            return y * overlay!!.heightScaleFactor
        }
    }

    /** Sets the size of the scanned image and whether it is shown mirrored. */
    fun setImageSourceInfo(imageWidth: Int, imageHeight: Int, isFlipped: Boolean) {
        synchronized(lock) {
            this.imageWidth = imageWidth
            this.imageHeight = imageHeight
            this.isImageFlipped = isFlipped
        }
        // postInvalidate, unlike invalidate, may be called off the main thread.
        postInvalidate()
    }

    /** Removes all QR code graphics. */
    fun clearQRC() {
        synchronized(lock) { graphics.clear() }
        postInvalidate()
    }

    /** Adds a QR code graphic. */
    fun addQRC(graphic: Graphic) {
        synchronized(lock) { graphics.add(graphic) }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(lock) {
            // A zero size skips the rescale, which avoids division by zero and keeps the previous
            // factors.
            if (imageWidth > 0 && imageHeight > 0) {
                widthScaleFactor = width.toFloat() / imageWidth
                heightScaleFactor = height.toFloat() / imageHeight
            }
            for (graphic in graphics) {
                graphic.draw(canvas)
            }
        }
    }
}
