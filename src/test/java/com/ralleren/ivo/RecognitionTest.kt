/*
 * Checks face and QR recognition against the riders in backoffice.json on the test class path.
 * faceOf decodes a rider's base64 face image, strangerFace paints a face no rider has, and bodies
 * reads the request bodies the back office recorded for a path. Pictures reach the camera screen
 * through show, which repeats until its condition holds. The tests then check what was spoken,
 * what MultiBoxTracker kept as unknown, and what the onboarding requests carried. Request counts
 * are always taken just before the step they measure.
 */
package com.ralleren.ivo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.google.gson.JsonParser
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity
import com.ralleren.ivo.ui.riderrecognition.MultiBoxTracker
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier.Recognition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import ralleren.ivo.R
import java.io.InputStreamReader

/** Face and QR recognition on the camera screen (J7, J8, J9). */
class RecognitionTest : AppTest() {

    /**
     * Parsed once per test instance, on first use. The !! fails at once if the resource is not on
     * the class path.
     */
    private val riders by lazy {
        InputStreamReader(javaClass.getResourceAsStream("/backoffice.json")!!).use { JsonParser.parseReader(it).asJsonObject }
            .getAsJsonArray("riders").map { it.asJsonObject }
    }

    /**
     * first throws NoSuchElementException when no rider in the file has that RiderID.
     */
    private fun faceOf(riderId: String) =
        app.utils.convertBase64ToBitmap(riders.first { it["RiderID"].asString == riderId }["FaceImage"].asString)

    /**
     * An empty list for a path never called, so sizes can be compared before and after a step.
     */
    private fun bodies(path: String) = backOffice.requests()[path].orEmpty()

    private fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Copied into a new list, so each check iterates a snapshot rather than the live list.
     */
    private fun faces(activity: DetectorActivity) = ArrayList(activity.croppedFaces)

    /**
     * A face no rider has, close in tone and layout to Ann's (a tan face on a green wall), masked
     * over mouth and chin when asked.
     */
    private fun strangerFace(masked: Boolean): Bitmap {
        val face = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(face)
        canvas.drawColor(Color.rgb(70, 140, 80))
        val paint = Paint()
        paint.color = Color.rgb(240, 210, 170)
        canvas.drawOval(RectF(28f, 20f, 132f, 144f), paint)
        paint.color = Color.BLACK
        canvas.drawCircle(62f, 70f, 6f, paint)
        canvas.drawCircle(98f, 70f, 6f, paint)
        // Masked, a light-blue block 88 by 40 px covers the lower face from y 96 to 136, over the
        // mouth's place; unmasked, a red mouth 28 by 8 px sits at y 108 to 116.
        paint.color = if (masked) Color.rgb(150, 200, 235) else Color.rgb(200, 40, 40)
        canvas.drawRect(if (masked) RectF(36f, 96f, 124f, 136f) else RectF(66f, 108f, 94f, 116f), paint)
        return face
    }

    /**
     * J7: a rider's face image from the back office, once processed, is registered: the middle of
     * that face is recognised as the rider within FACE_CONFIDENCE_LEVEL, another rider's is not.
     */
    @Test
    fun riderFaceImageRegistered() {
        val activity = launchScanning()
        // Crops a side-by-side square at (x, y) from the rider's image and scales it to 112 by
        // 112. For example, (40, 34, 88) takes columns 40 to 127 and rows 34 to 121. createBitmap
        // throws if the square runs past the image's edge.
        fun recognise(riderId: String, x: Int, y: Int, side: Int) = activity.videoDetectorClassifier.recognizeImage("1",
            Bitmap.createScaledBitmap(Bitmap.createBitmap(faceOf(riderId), x, y, side, side), 112, 112, true), RectF(), FaceDirection.FRONT)
        // R2001 rides V200, so the V100 face sync left it out.
        assertNotEquals("R2001", recognise("R2001", 40, 34, 88).riderId)
        val cleo = Recognition("R2001", "Cleo Park", "", 0f, RectF()).apply { programId = "9"; confirmationNo = "6001" }
        // The test polls afterwards, for up to 15 s, until the registration shows in
        // recognizeImage.
        activity.riderImageFromBackOfficeProcessing(cleo, faceOf("R2001"), "R2001", FaceDirection.FRONT, true)
        waitFor("R2001 registered", 15000) { recognise("R2001", 40, 34, 88).riderId == "R2001" }
        // The distance must be within the confidence level, so being merely the closest of all
        // riders is not enough.
        assertTrue(recognise("R2001", 40, 34, 88).distance <= app.utils.FACE_CONFIDENCE_LEVEL)
        // Another rider's face still gives that rider, so the new registration did not take over
        // other faces.
        assertEquals("R1001", recognise("R1001", 38, 40, 84).riderId)
    }

    /**
     * J8: a registered rider's face gets a green box with the rider's name; a masked face is asked
     * to show itself and is never kept; an unknown face seen again after the interval is kept as
     * unknown and onboarded with its image.
     */
    @Test
    fun cameraFacesRecognisedOrOnboarded() {
        val activity = launchScanning()
        // Ann's face must produce a tracked crop named Ann Lee and coloured green.
        show("Ann's green box", { cameraPicture(faceOf("R1001"), it) }) {
            faces(activity).any { it.riderName == "Ann Lee" && it.color == Color.GREEN }
        }

        // Taken before the masked face is shown, so the condition keeps it in view for more than 4
        // s.
        val maskShown = System.currentTimeMillis()
        show("a masked face for 4 s", { cameraPicture(strangerFace(true), it) }) { System.currentTimeMillis() - maskShown > 4000 }
        assertTrue(spoken().contains("Please remove your face mask"))
        // Nothing kept as unknown shows that the masked face was not stored.
        assertTrue(MultiBoxTracker.unRecognizedRiders.isEmpty())

        val sent = bodies("IVO/IVOAOB").size
        show("the unknown face onboarded", { cameraPicture(strangerFace(false), it) }) { bodies("IVO/IVOAOB").size > sent }
        // single() also fails if the masked face had been kept as a second unknown.
        val unknown = MultiBoxTracker.unRecognizedRiders.values.single()
        assertEquals("Unknown ${unknown.uniqueID}", unknown.riderName)
        val request = JsonParser.parseString(bodies("IVO/IVOAOB").last()).asJsonObject
        // The request carries the tracker's uniqueID as a string, which links the unknown face to
        // its onboarding request.
        assertEquals(unknown.uniqueID.toString(), request["UnknownFaceImageID"].asString)
        // The image sent is decoded back to check that it is 224 px wide.
        assertEquals(224, app.utils.convertBase64ToBitmap(request["faceimage"].asString).width)
    }

    /** J9: a rider's QR code is greeted and onboarded once; the same code again within the debounce sends nothing. */
    @Test
    fun riderQrCodeOnboardedOnce() {
        launchScanning()
        val sent = bodies("IVO/IVOAOB").size
        val json = """{"RiderID":"1234","ProgramID":"7","ConfirmationNo":"55","RiderName":"Ann"}"""
        // One picture is reused, so the camera sees exactly the same code every time.
        val code = qrPicture(json)
        show("the greeting", { code }) { spoken().contains("Hello Ann, welcome aboard V100") }
        waitFor("the onboarding request", 15000) { bodies("IVO/IVOAOB").size > sent }
        val shown = System.currentTimeMillis()
        // Keeps the same code in view 3 s longer to test the debounce.
        show("the code for 3 s more", { code }) { System.currentTimeMillis() - shown > 3000 }
        // Exactly one request more than before the code was shown.
        assertEquals(sent + 1, bodies("IVO/IVOAOB").size)
        val request = JsonParser.parseString(bodies("IVO/IVOAOB").last()).asJsonObject
        assertEquals("1234", request["RiderID"].asString)
        // QRJson carries the scanned text unchanged.
        assertEquals(json, request["QRJson"].asString)
        assertEquals(1, spoken().count { it == "Hello Ann, welcome aboard V100" })
    }

    /**
     * J9: a two-character RiderID is reported as invalid, a code that is not JSON as an invalid
     * code; either message comes again only after the re-attempt interval (5 s here).
     */
    @Test
    fun invalidQrCodesReported() {
        // setSetting returns the old value, which the finally block restores.
        val interval = backOffice.setSetting("IVOReAttemptQRCScanTimer", "5")
        // Spoken messages are kept from repeating for IVORemoveUnknownFaceTimer / 60 minutes: none here.
        val keep = backOffice.setSetting("IVORemoveUnknownFaceTimer", "0")
        try {
            launchScanning()
            val badId = qrPicture("""{"RiderID":"12","ProgramID":"7","ConfirmationNo":"55","RiderName":"Ann"}""")
            show("the invalid rider id message", { badId }) { spoken().contains("Rider ID 12 is not valid") }
            // Time of the first message; the invalid-code message must come at least one interval
            // later.
            val idSpoken = System.currentTimeMillis()
            val notJson = qrPicture("not a ride code")
            val message = "This code is not a valid ride code"
            show("the invalid code message", { notJson }) { spoken().contains(message) }
            val codeSpoken = System.currentTimeMillis()
            show("the invalid code message again", { notJson }) { spoken().count { it == message } == 2 }
            // 4500 ms rather than 5000 leaves half a second of slack for timing. Passing shows
            // that the interval also separates messages for different codes.
            assertTrue(codeSpoken - idSpoken >= 4500)
            // The same invalid-code message is repeated only after the interval has passed again.
            assertTrue(System.currentTimeMillis() - codeSpoken >= 4500)
        } finally {
            backOffice.setSetting("IVOReAttemptQRCScanTimer", interval)
            backOffice.setSetting("IVORemoveUnknownFaceTimer", keep)
        }
    }
}
