/*
 * Exercises DetectorActivity's dialogs and admin gestures under Robolectric: the vehicle-number
 * dialog, the tap-and-password gate to settings, the settings fields and switches, the cache reset
 * and registering a new face. Dialogs are found through ShadowDialog by a view they contain, and
 * snackbar messages by walking the window's view tree. Results are read back from
 * sharedPrefManager, the back office's recorded requests, toasts and spoken text. Most tests start
 * from launchConfigured, which waits for the handshake answer, and reach settings through
 * openSettings, whose three taps and saved password must come in that order.
 */
package com.ralleren.ivo

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonParser
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity
import com.ralleren.ivo.ui.riderrecognition.MultiBoxTracker
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import ralleren.ivo.R

class DialogsTest : AppTest() {

    /** A configured kiosk: its affiliate and vehicle are saved, so the start goes to the handshake. */
    private fun launchConfigured(): DetectorActivity {
        configureKiosk()
        grantPermissions()
        val activity = launch().get()
        // The start counts as done only once tv_status shows text containing IMEI, so each test
        // begins after the handshake answer; the test fails after 20 seconds without it.
        waitFor("handshake answer", 20000) { activity.findViewById<TextView>(R.id.tv_status).text.contains("IMEI") }
        return activity
    }

    /**
     * Picks the newest dialog that is still showing and holds the given view; dismissed dialogs
     * stay in the shadow's list, hence the isShowing filter, and null means none matched.
     */
    private fun dialogWith(id: Int): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /** Texts of the snackbars shown in the activity's window. */
    private fun snackbars(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        // Depth-first walk from the decor view, collecting every view with the Material snackbar
        // text id; a snackbar outside this window is not found, and finding none gives an empty
        // list.
        fun walk(view: View) {
            if (view.id == com.google.android.material.R.id.snackbar_text) texts.add((view as TextView).text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    /**
     * The clicks run back to back with no idle between them, so they arrive as one quick burst.
     */
    private fun tap(activity: Activity, id: Int, times: Int) = repeat(times) { activity.findViewById<View>(id).performClick() }

    /**
     * Bodies of the handshake requests the back office has recorded so far, empty before the first
     * one.
     */
    private fun handshakes() = backOffice.requests()["IVO/IVOHandShake"].orEmpty()

    /** Three quick taps on the admin area and the saved setting password. */
    private fun openSettings(activity: DetectorActivity): Dialog {
        tap(activity, R.id.rl_activate_admin, 3)
        waitFor("password dialog", 15000) { dialogWith(R.id.et_password) != null }
        val password = dialogWith(R.id.et_password)!!
        password.findViewById<TextView>(R.id.et_password).text = app.sharedPrefManager.settingPassword
        password.findViewById<Button>(R.id.dialog_password_btn_ok).performClick()
        // The settings dialog must already be showing right after OK, or the !! fails the test.
        return dialogWith(R.id.dialog_setting_btn_ok)!!
    }

    /** J4: with no vehicle saved the dialog insists on a number, saves it and the handshake goes out. */
    @Test
    fun vehicleDialogSavesNumberAndStartsHandshake() {
        // An affiliate is saved but no vehicle, so the launch stops at the vehicle dialog.
        app.sharedPrefManager.saveAffiliate(Affiliate("North Valley Transit", "11", true, "10"))
        grantPermissions()
        val activity = launch().get()
        idle()
        val dialog = dialogWith(R.id.et_Vehicle_Number)!!
        val ok = dialog.findViewById<Button>(R.id.dialog_vehicle_info_btn_ok)
        ok.performClick()
        idle()
        assertTrue(snackbars(activity).contains(activity.getString(R.string.you_must_enter_vehicle_number)))
        assertTrue(dialog.isShowing)
        assertEquals("", app.sharedPrefManager.vehicle)

        // Counting first lets the wait look, through drop(before), only at handshakes sent after
        // the number is saved.
        val before = handshakes().size
        dialog.findViewById<TextView>(R.id.et_Vehicle_Number).text = "V200"
        ok.performClick()
        assertEquals("V200", app.sharedPrefManager.vehicle)
        assertFalse(dialog.isShowing)
        waitFor("handshake for V200", 20000) { handshakes().drop(before).any { it.contains("\"VehNo\":\"V200\"") } }
    }

    /** J12: three quick taps (not two) open the password dialog, which lets only the saved password through. */
    @Test
    fun quickTapsAndPasswordOpenSettings() {
        val activity = launchConfigured()
        tap(activity, R.id.rl_activate_admin, 2)
        // Two taps must not open the dialog; waiting for passwordCounter to return to 0 shows the
        // taps have lapsed before the absence is checked.
        waitFor("tap count reset", 15000) { activity.passwordCounter == 0 }
        idle()
        assertNull(dialogWith(R.id.et_password))

        tap(activity, R.id.rl_activate_admin, 3)
        waitFor("password dialog", 15000) { dialogWith(R.id.et_password) != null }
        val dialog = dialogWith(R.id.et_password)!!
        val etPassword = dialog.findViewById<TextView>(R.id.et_password)
        val ok = dialog.findViewById<Button>(R.id.dialog_password_btn_ok)
        ok.performClick()
        idle()
        assertTrue(snackbars(activity).contains("Please enter password"))
        // Appending a digit gives a password that can never equal the saved one.
        etPassword.text = app.sharedPrefManager.settingPassword + "9"
        ok.performClick()
        idle()
        assertTrue(snackbars(activity).contains("Password not matching.."))
        assertNull(dialogWith(R.id.dialog_setting_btn_ok))

        etPassword.text = app.sharedPrefManager.settingPassword
        ok.performClick()
        assertNotNull(dialogWith(R.id.dialog_setting_btn_ok))
        assertFalse(dialog.isShowing)
    }

    /** J13: the settings dialog shows the saved values, refuses an empty face value and saves on OK. */
    @Test
    fun settingsDialogShowsAndSavesValues() {
        // Saved before launch so the dialog has a stored face value to show.
        app.sharedPrefManager.saveFaceIndex("0.65")
        val activity = launchConfigured()
        val dialog = openSettings(activity)
        val etFace = dialog.findViewById<TextView>(R.id.et_Face_val)
        val etUrl = dialog.findViewById<TextView>(R.id.et_server_url_val)
        assertEquals("V100", dialog.findViewById<TextView>(R.id.et_vehicle_val).text.toString())
        assertEquals("0.65", etFace.text.toString())
        assertEquals(backOffice.url(), etUrl.text.toString())

        val ok = dialog.findViewById<Button>(R.id.dialog_setting_btn_ok)
        etFace.text = ""
        ok.performClick()
        idle()
        assertTrue(snackbars(activity).contains(activity.getString(R.string.you_must_enter_face_index)))
        assertTrue(dialog.isShowing)
        assertEquals("0.65", app.sharedPrefManager.faceIndex)

        etFace.text = "0.72"
        // The URL is typed without its final slash but is expected back from getSDHSUrl with the
        // slash, so the save adds it.
        etUrl.text = backOffice.url().removeSuffix("/")
        ok.performClick()
        assertFalse(dialog.isShowing)
        assertEquals("0.72", app.sharedPrefManager.faceIndex)
        // The saved string is also applied as a number at once: 0.72 must equal
        // FACE_CONFIDENCE_LEVEL exactly, with zero tolerance.
        assertEquals(0.72, app.utils.FACE_CONFIDENCE_LEVEL, 0.0)
        assertEquals(backOffice.url(), app.sharedPrefManager.getSDHSUrl())
    }

    /**
     * J13 switches: the admin switch shows and hides the eye and head fields at once, the fetch
     * switch sets the face-sync setting; the eye field's value is saved as it is typed.
     */
    @Test
    fun settingsSwitchesAndEyeValue() {
        val activity = launchConfigured()
        val dialog = openSettings(activity)
        val admin = dialog.findViewById<CompoundButton>(R.id.admin_switch_mode)
        // The eye and head rows live in the activity's layout, not in the dialog, and their
        // visibility must change as soon as the switch is set, without pressing OK.
        val eye = activity.findViewById<View>(R.id.ll_eye_movement)
        val head = activity.findViewById<View>(R.id.ll_head_adjustment)
        admin.isChecked = true
        assertEquals(View.VISIBLE, eye.visibility)
        assertEquals(View.VISIBLE, head.visibility)
        assertTrue(app.sharedPrefManager.adminMode)
        admin.isChecked = false
        assertEquals(View.GONE, eye.visibility)
        assertEquals(View.GONE, head.visibility)

        val fetch = dialog.findViewById<CompoundButton>(R.id.fetch_switch_mode)
        // The fetch switch is inverted and stored as a string: checked means disableFacesDataSync
        // is "false".
        fetch.isChecked = true
        assertEquals("false", app.sharedPrefManager.disableFacesDataSync)
        fetch.isChecked = false
        assertEquals("true", app.sharedPrefManager.disableFacesDataSync)

        // No OK is pressed, so the eye value is saved as the text changes.
        activity.findViewById<TextView>(R.id.et_eye_value).text = "55"
        assertEquals("55", app.sharedPrefManager.eyeValue)
    }

    /** J13 Reset faces: every face map is emptied, it is said and DetectorActivity starts anew. */
    @Test
    fun resetFacesClearsAndRestarts() {
        val activity = launchConfigured()
        // One recognition with a single three-value embedding is put in every list and map the
        // reset should empty.
        val face = SimilarityClassifier.Recognition("R1001", "Ann Lee", "", 0.5f, RectF()).apply { extra = arrayOf(FloatArray(3)) }
        activity.riderListFromBackOffice.add(face)
        activity.recognizedRiderList[1] = face
        activity.unknownRecognizedList[2] = face
        // unRecognizedRiders is read through the class, so it is shared by all trackers, and a
        // fresh tracker's face still reaches the list the reset clears.
        MultiBoxTracker(activity).addUnrecognizedFace(face, FaceDirection.FRONT)
        val dialog = openSettings(activity)
        dialog.findViewById<Button>(R.id.dialog_setting_reset_faces).performClick()
        idle()
        assertTrue(activity.riderListFromBackOffice.isEmpty())
        assertTrue(activity.recognizedRiderList.isEmpty() && activity.unknownRecognizedList.isEmpty())
        assertTrue(MultiBoxTracker.unRecognizedRiders.isEmpty())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(tts.spokenTextList.contains("Cache Reset successful"))
        // The toast text ends with ".!" while the spoken text does not.
        assertEquals("Cache Reset successful.!", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(DetectorActivity::class.java.name, restart.component!!.className)
        // Flags must equal exactly NEW_TASK | CLEAR_TASK, so the restart replaces the task and
        // sets no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }

    /** A face as the camera sees it: a light oval with two dark eyes and a mouth on a plain wall. */
    private fun facePicture(): Bitmap {
        // The skin colour 225, 180, 150 is the one the register test later looks for in the middle
        // of the crop.
        val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(40, 60, 90))
        val paint = Paint().apply { isAntiAlias = true }
        paint.color = Color.rgb(225, 180, 150)
        canvas.drawOval(RectF(90f, 150f, 390f, 490f), paint)
        paint.color = Color.rgb(30, 20, 20)
        canvas.drawCircle(180f, 280f, 22f, paint)
        canvas.drawCircle(300f, 280f, 22f, paint)
        canvas.drawRect(200f, 410f, 280f, 425f, paint)
        return bitmap
    }

    /**
     * J14: three quick taps on the add-rider area (not a face alone) arm it, and the next face the
     * camera sees opens register_face_dialog with that face; Save wants a name, then sends the face
     * to the back office, registers it with the recogniser and shows the server's message.
     */
    @Test
    fun quickTapsThenFaceOpenRegisterDialog() {
        val activity = launchConfigured()
        // Frames are fed only once the rider faces are pulled, and the first face, seen before any
        // tap, must open no dialog.
        waitFor("rider faces", 20000) { activity.facesPulledFromBackOffice }
        feedFrame(facePicture())
        waitFor("the face seen", 15000) { activity.croppedFaces.isNotEmpty() }
        idle()
        assertNull(dialogWith(R.id.et_face_name))
        tap(activity, R.id.rl_add_rider, 3)
        // isRegisterNewFace, set by the three taps, is what lets the next face open the register
        // dialog.
        waitFor("registration armed", 15000) { activity.isRegisterNewFace }
        feedFrame(facePicture())
        waitFor("register dialog", 15000) { dialogWith(R.id.et_face_name) != null }
        val dialog = dialogWith(R.id.et_face_name)!!
        val face = (dialog.findViewById<ImageView>(R.id.dlg_image).drawable as BitmapDrawable).bitmap
        // The face's middle, in the skin colour of the picture (the camera's YUV rounds it a little).
        val middle = face.getPixel(56, 56)
        // The channel differences from the skin colour must add up to less than 20: a pixel of
        // 220, 182, 148 gives 5 + 2 + 2 = 9 and passes.
        assertTrue(abs(Color.red(middle) - 225) + abs(Color.green(middle) - 180) + abs(Color.blue(middle) - 150) < 20)

        val save = dialog.findViewById<Button>(R.id.btnSave)
        save.performClick()
        // Without a name, Save only shows a toast and keeps the dialog open.
        assertEquals("Enter name", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        val before = backOffice.requests()["account/RegisterRiderFaceImage"].orEmpty().size
        try {
            dialog.findViewById<TextView>(R.id.et_face_name).text = "Kim Park"
            dialog.findViewById<TextView>(R.id.et_rider_id).text = "R9001"
            dialog.findViewById<TextView>(R.id.et_prog_id).text = "77"
            save.performClick()
            waitFor("the server's message", 20000) { ShadowToast.getTextOfLatestToast() == "Face image saved for rider R9001" }
            // single() after drop(before) demands exactly one new registration request from this
            // Save.
            val sent = JsonParser.parseString(backOffice.requests()["account/RegisterRiderFaceImage"]!!.drop(before).single()).asJsonObject
            assertEquals("R9001", sent["riderid"].asString)
            assertEquals("77", sent["userid"].asString)
            // The image sent is the base64 of the very bitmap the dialog shows.
            assertEquals(app.utils.convertBitmapToBase64(face), sent["base64imagedatastring"].asString)
            // Recognising that same bitmap must give the new rider, so the face was also added to
            // the classifier.
            val found = activity.videoDetectorClassifier.recognizeImage("1", face, RectF(), FaceDirection.FRONT)
            assertEquals("R9001", found.riderId)
            assertEquals("Kim Park", found.riderName)
        } finally {
            // Runs even when an assertion fails, so the new rider does not stay in the back office
            // for other tests.
            backOffice.removeRider("R9001")
        }
    }
}
