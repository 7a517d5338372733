/*
 * Checks what the scanning screen draws over the camera preview by rendering each overlay view
 * into an ARGB bitmap and sorting its pixels into opaque, dark or red. textLines turns those pixel
 * classes into a count of text lines by looking for runs of rows. The two tests compare those
 * counts and exact pixel colours with the face box and QR label that should appear. Each test
 * first feeds a picture through show and waits until the overlay reflects it, so every assertion
 * reads a drawing that has caught up with the frame.
 */
package com.ralleren.ivo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.view.View
import com.google.gson.JsonParser
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity
import com.ralleren.ivo.ui.riderrecognition.GraphicOverlay
import com.ralleren.ivo.ui.riderrecognition.customview.OverlayView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ralleren.ivo.R
import java.io.InputStreamReader

/** What the camera screen draws over the preview (J8, J9). */
class CameraTest : AppTest() {

    /**
     * Renders the view at its current laid-out size; the view must already have a non-zero width
     * and height, or createBitmap throws.
     */
    private fun drawing(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    private fun opaque(pixel: Int) = Color.alpha(pixel) == 255
    /**
     * Opaque is checked first, so faint anti-aliased edges never count; black text passes dark,
     * white and pure green fail it, and pure red fails dark but passes red.
     */
    private fun dark(pixel: Int) = opaque(pixel) && Color.red(pixel) < 100 && Color.green(pixel) < 100 && Color.blue(pixel) < 100
    private fun red(pixel: Int) = opaque(pixel) && Color.red(pixel) > 180 && Color.green(pixel) < 80 && Color.blue(pixel) < 80

    /** The lines of text in the drawing from row top down: runs of rows holding pixels of the kind. */
    private fun textLines(drawn: Bitmap, top: Int, kind: (Int) -> Boolean): Int {
        // Counts each row holding pixels of the kind that follows a row without them: text rows
        // 0-2, a blank row 3 and text rows 4-5 give 2. Lines with no blank row between them count
        // as one, and a top at or past the height gives 0.
        var lines = 0
        var inLine = false
        for (y in top until drawn.height) {
            val hasText = (0 until drawn.width).any { kind(drawn.getPixel(it, y)) }
            if (hasText && !inLine) lines++
            inLine = hasText
        }
        return lines
    }

    /**
     * J8: camera frames reach processImage, and the face found is drawn on tracking_overlay: a box
     * in its recognition's colour (green: a registered rider) where the face is, its three label
     * lines (name, rider, trip) below.
     */
    @Test
    fun faceBoxDrawnOnTrackingOverlay() {
        val activity = launchScanning()
        val rider = InputStreamReader(javaClass.getResourceAsStream("/backoffice.json")!!)
            .use { JsonParser.parseReader(it).asJsonObject }.getAsJsonArray("riders")[0].asJsonObject
        val face = app.utils.convertBase64ToBitmap(rider["FaceImage"].asString)
        val overlay = activity.findViewById<OverlayView>(R.id.tracking_overlay)
        show("a face", { cameraPicture(face, it) }) { ArrayList(activity.croppedFaces).isNotEmpty() }
        waitFor("the face drawn", 15000) { drawing(overlay).let { d -> (0 until d.width).any { opaque(d.getPixel(it, d.height / 4)) } } }
        // The frame is fitted into the overlay.
        val scale = minOf(overlay.width / activity.previewWidth.toFloat(), overlay.height / activity.previewHeight.toFloat())
        val box = RectF(activity.croppedFaces[0].location)
        val drawn = drawing(overlay)
        // Frame coordinates map to overlay pixels by the one scale on both axes, with no offset,
        // and are truncated: at scale 1.5 a frame x of 101 becomes 151.
        val x = { fx: Float -> (fx * scale).toInt() }
        // The label covers the lower half of the box's bottom edge.
        for ((px, py) in listOf(x(box.left) to x(box.centerY()), x(box.right) to x(box.centerY()),
                x(box.centerX()) to x(box.top), x(box.centerX()) to x(box.bottom) - 1)) {
            assertEquals(Color.GREEN, drawn.getPixel(px, py))
        }
        // A transparent centre shows the box is drawn as an outline, not filled.
        assertEquals(Color.TRANSPARENT, drawn.getPixel(x(box.centerX()), x(box.centerY())))
        assertEquals(Color.WHITE, drawn.getPixel(x(box.left) + 3, x(box.bottom) + 3))
        assertEquals(3, textLines(drawn, x(box.bottom) + 3, ::dark))
    }

    /**
     * J9: a QR code in the frame is boxed on graphic_overlayQRC, with the rider's name, "Rider: .."
     * and "Trip: .." in black under it, or "Bad QRC" in red when the code is not JSON.
     */
    @Test
    fun qrCodeBoxedAndLabelled() {
        val activity = launchScanning()
        val overlay = activity.findViewById<GraphicOverlay>(R.id.graphic_overlayQRC)
        show("the rider's lines", { qrPicture("""{"RiderID":"1234","ProgramID":"7","ConfirmationNo":"55","RiderName":"Ann"}""") }) {
            textLines(drawing(overlay), 0, ::dark) == 3
        }
        var drawn = drawing(overlay)
        assertEquals(0, textLines(drawn, 0, ::red))
        // The white box outline stands above the white label.
        val firstDrawn = (0 until drawn.height).first { y -> (0 until drawn.width).any { opaque(drawn.getPixel(it, y)) } }
        val firstText = (0 until drawn.height).first { y -> (0 until drawn.width).any { dark(drawn.getPixel(it, y)) } }
        assertTrue(firstText - firstDrawn > 50)

        show("Bad QRC", { qrPicture("not a ride code") }) { textLines(drawing(overlay), 0, ::red) == 1 }
        drawn = drawing(overlay)
        assertEquals(0, textLines(drawn, 0, ::dark))
    }
}
