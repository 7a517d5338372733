/*
 * Drives the app through its jobs with the back office: choosing an affiliate, the handshake and
 * its retry, status updates, fetching and registering rider faces, onboarding unknown faces and
 * downloading a newer app. The server is shared by every test and keeps every request body it
 * received. Tests therefore count bodies before they act and look only at the ones that follow.
 * Any server setting a test changes is put back in finally, since the next test would see it.
 * Expected values come from the backoffice.json resource, read into data.
 */
package com.ralleren.ivo

import android.app.Dialog
import android.app.NotificationManager
import android.graphics.Color
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import com.google.gson.JsonParser
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.classes.UnRecognizedRider
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity
import com.ralleren.ivo.ui.riderrecognition.MultiBoxTracker
import com.ralleren.ivo.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import ralleren.ivo.R
import java.io.File
import java.io.InputStreamReader

/** The jobs the app does with the back office (stand-in backoffice.BackOffice). */
class BackOfficeJobsTest : AppTest() {

    /**
     * Parsed once per test instance from the root of the test classpath; the !! fails the test at
     * once if the resource is absent.
     */
    private val data by lazy {
        InputStreamReader(javaClass.getResourceAsStream("/backoffice.json")!!).use { JsonParser.parseReader(it).asJsonObject }
    }

    /**
     * Bodies the server received on that path so far, in order; a path with no requests gives an
     * empty list rather than null.
     */
    private fun bodies(path: String) = backOffice.requests()[path].orEmpty()

    /**
     * The newest showing dialog that holds the given view: the radio group marks the affiliate
     * dialog, and the vehicle field marks the vehicle dialog.
     */
    private fun dialogWith(id: Int): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /** A configured kiosk: affiliate and vehicle saved, so the start goes to the handshake. */
    private fun launchConfigured(): DetectorActivity {
        configureKiosk()
        grantPermissions()
        return launch().get()
    }

    /**
     * The test takes a status line naming IMEI as the sign that the handshake was answered.
     */
    private fun waitForHandshake(activity: DetectorActivity) =
        waitFor("handshake answer", 20000) { activity.findViewById<TextView>(R.id.tv_status).text.contains("IMEI") }

    /** The riders the app took from the back office, each recognised by its own face. */
    private fun riders(activity: DetectorActivity) = ArrayList(activity.riderListFromBackOffice).map {
        assertEquals(it.riderId, activity.videoDetectorClassifier.recognizeImage("1", it.straightFaceBitmap, RectF(), FaceDirection.FRONT).riderId)
        it.riderId
    }.toSet()

    /** J3: several affiliates open the dialog; the one picked is saved and the vehicle is asked next. */
    @Test
    fun affiliateChosenInDialog() {
        // Nothing is configured, so the test expects the app to start by asking for an affiliate.
        grantPermissions()
        launch()
        waitFor("affiliate dialog", 20000) { dialogWith(R.id.rg_dfs_fontSelection) != null }
        val dialog = dialogWith(R.id.rg_dfs_fontSelection)!!
        val group = dialog.findViewById<RadioGroup>(R.id.rg_dfs_fontSelection)
        assertEquals(listOf("North Valley Transit", "Lakeside Rides"),
            (0 until group.childCount).map { (group.getChildAt(it) as TextView).text.toString() })
        // Checks the button with id 12; the saved id "12" below shows that each button carries its
        // affiliate's id.
        group.check(12)
        dialog.findViewById<TextView>(R.id.btn_save).performClick()
        // Lets the click's main-thread work run before the checks.
        idle()
        assertEquals("12", app.sharedPrefManager.selectedAffiliate.affiliateID)
        assertFalse(dialog.isShowing)
        waitFor("vehicle dialog", 15000) { dialogWith(R.id.et_Vehicle_Number) != null }
    }

    /** J3: an error, an empty list and a single affiliate. */
    @Test
    fun affiliateListOutcomes() {
        val affiliates = data.getAsJsonArray("affiliates")
        grantPermissions()
        try {
            backOffice.setDown(true)
            launch()
            // With the server down it answers 503, and the toast shows that status line.
            waitFor("error toast", 20000) { ShadowToast.showedToast("Error in AffiliatesAPI :HTTP 503 Server Error") }
            // Each launch is a new activity in the same test; the earlier ones stay until
            // endProcess.
            backOffice.setDown(false)

            backOffice.setAffiliates("[]")
            launch()
            waitFor("no affiliate toast", 20000) { ShadowToast.showedToast("No Affiliate found") }
            // An empty list saves nothing, so the id keeps its unset value.
            assertEquals("-1", app.sharedPrefManager.selectedAffiliate.affiliateID)

            // Only the second entry, the one with id 12, is offered: a single affiliate is taken
            // without its dialog, and the vehicle is asked next.
            backOffice.setAffiliates("[" + affiliates[1] + "]")
            launch()
            waitFor("vehicle dialog", 20000) { dialogWith(R.id.et_Vehicle_Number) != null }
            assertEquals("12", app.sharedPrefManager.selectedAffiliate.affiliateID)
            assertNull(dialogWith(R.id.rg_dfs_fontSelection))
        } finally {
            // Restored even on failure, so the next test finds the server up and the full list.
            backOffice.setDown(false)
            backOffice.setAffiliates(affiliates.toString())
        }
    }

    /** J5: the handshake applies the settings and verbal messages, connects the WebSocket and fetches faces. */
    @Test
    fun handshakeAppliesSettingsAndStartsTheLink() {
        // Both counts are taken before launch, so only this test's connection and fetches count.
        val connections = backOffice.connections(DEVICE_ID)
        val fetches = bodies("IVO/IVOFetchRiderFaces").size
        val activity = launchConfigured()
        waitForHandshake(activity)
        val handshake = JsonParser.parseString(bodies("IVO/IVOHandShake").last()).asJsonObject
        assertEquals(DEVICE_ID, handshake["DeviceNum"].asString)
        assertEquals("V100", handshake["VehNo"].asString)
        // The password, confidence level and Spanish greeting come from the handshake answer's
        // settings and messages.
        assertEquals("246810", app.sharedPrefManager.settingPassword)
        assertEquals(0.8, app.utils.FACE_CONFIDENCE_LEVEL, 0.0)
        assertEquals("Hola {CustName}, bienvenido a {VehNo}", Utils.syncedVerbalMessages["Greeting:es"]!!.message)
        waitFor("WebSocket", 15000) { backOffice.connections(DEVICE_ID) > connections }
        // Only fetches after the earlier count that name vehicle V100 qualify.
        waitFor("face fetch", 15000) { bodies("IVO/IVOFetchRiderFaces").drop(fetches).any { it.contains("\"VehNo\":\"V100\"") } }
    }

    /** J5: a failed handshake is shown and made again after 5 s. */
    @Test
    fun handshakeRetriedWhenBackOfficeDown() {
        try {
            backOffice.setDown(true)
            launchConfigured()
            waitFor("error toast", 20000) { ShadowToast.showedToast("Error in HandShakeAPI :HTTP 503 Server Error") }
            // Time the failure was seen. The toast is noticed only after the failure, so the check
            // below allows 500 ms less than the 5 s delay.
            val failed = System.currentTimeMillis()
            val calls = bodies("IVO/IVOHandShake").size
            waitFor("second handshake", 15000) { bodies("IVO/IVOHandShake").size > calls }
            assertTrue(System.currentTimeMillis() - failed >= 4500)
        } finally {
            backOffice.setDown(false)
        }
    }

    /** J6: after the handshake, status updates go out every IVOAppStatusUpdateTimer seconds and their answers apply. */
    @Test
    fun statusUpdatesFollowTheHandshake() {
        // setSetting returns the value it replaced, which finally puts back; 1 s makes updates
        // come quickly.
        val timer = backOffice.setSetting("IVOAppStatusUpdateTimer", "1")
        // The data file's value, to put back afterwards.
        val refresh = data.getAsJsonObject("handshake").getAsJsonObject("settings")["IVOTripListRefreshTimeInMins"].asString
        try {
            val updates = bodies("IVO/IVOStatusUpdate").size
            val activity = launchConfigured()
            waitForHandshake(activity)
            val tvStatus = activity.findViewById<TextView>(R.id.tv_status)
            // The status line is hidden once the handshake is answered, before activation is
            // turned on.
            assertEquals(View.GONE, tvStatus.visibility)
            // Both are changed only after the handshake, so only a status update's answer can
            // bring them to the app.
            backOffice.setSetting("IVOTripListRefreshTimeInMins", "7")
            backOffice.setActivationRequired(true)
            waitFor("two status updates", 15000) { bodies("IVO/IVOStatusUpdate").size >= updates + 2 }
            val update = JsonParser.parseString(bodies("IVO/IVOStatusUpdate").last()).asJsonObject
            assertEquals("ONLINE", update["Status"].asString)
            assertEquals(DEVICE_ID, update["DeviceNum"].asString)
            // Activation set on the server reaches the app through a status update answer and
            // shows the status line again.
            waitFor("activation status", 15000) { tvStatus.visibility == View.VISIBLE }
            assertTrue(tvStatus.text.startsWith("Device $DEVICE_ID is waiting for activation"))
            assertEquals(7L, app.utils.TripListRefreshTime)
        } finally {
            backOffice.setSetting("IVOAppStatusUpdateTimer", timer)
            backOffice.setSetting("IVOTripListRefreshTimeInMins", refresh)
            backOffice.setActivationRequired(false)
        }
    }

    /** J6: a status update reports the newest fix, not the one cached when the screen started. */
    @Test
    fun statusUpdateReportsTheNewestFix() {
        val timer = backOffice.setSetting("IVOAppStatusUpdateTimer", "1")
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }
        try {
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // The last known location before launch is the one the screen can cache at start.
            locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.7128, -74.006))
            waitForHandshake(launchConfigured())
            // Sent after the handshake; an update must carry this newer location, compared as
            // text.
            locations.simulateLocation(fix(40.7306, -73.9866))
            waitFor("an update with the new fix", 15000) {
                bodies("IVO/IVOStatusUpdate").map { JsonParser.parseString(it).asJsonObject }
                    .any { it["CurrentLat"].asString == "40.7306" && it["CurrentLong"].asString == "-73.9866" }
            }
        } finally {
            backOffice.setSetting("IVOAppStatusUpdateTimer", timer)
        }
    }

    /** J7: the vehicle's riders are registered, not others, and the index fetch follows. */
    @Test
    fun vehicleRidersRegistered() {
        val fetches = bodies("IVO/IVOFetchRiderFaces").size
        val activity = launchConfigured()
        waitForHandshake(activity)
        // Waiting for both riders means both were registered before the bodies are checked.
        waitFor("faces pulled", 20000) { activity.facesPulledFromBackOffice && activity.riderListFromBackOffice.size == 2 }
        val sent = bodies("IVO/IVOFetchRiderFaces").drop(fetches)
        // The first fetch after launch names the vehicle; an index fetch, with faceindex in its
        // body, comes later.
        assertTrue(sent[0].contains("\"VehNo\":\"V100\""))
        assertTrue(sent.drop(1).any { it.contains("faceindex") })
        // Gives registration time to end before each rider's face is run through the classifier.
        idle(500)
        assertEquals(setOf("R1001", "R1002"), riders(activity))
        // Sorted by pickup time: R1002's trip (Wednesday) before R1001's (Thursday).
        assertEquals(listOf("R1002", "R1001"), activity.riderListFromBackOffice.map { it.riderId })
    }

    /** J7: with face sync disabled the vehicle fetch is the only one. */
    @Test
    fun noIndexFetchWhenSyncDisabled() {
        val sync = backOffice.setSetting("IVODisableFaceDataSync", "true")
        try {
            // Index fetches are counted before launch; the count must not grow.
            val indexFetches = bodies("IVO/IVOFetchRiderFaces").count { it.contains("faceindex") }
            val activity = launchConfigured()
            waitForHandshake(activity)
            waitFor("faces pulled", 20000) { activity.facesPulledFromBackOffice && activity.riderListFromBackOffice.size == 2 }
            // A second of waiting gives an index fetch time to appear if one were sent.
            idle(1000)
            assertEquals(indexFetches, bodies("IVO/IVOFetchRiderFaces").count { it.contains("faceindex") })
            assertEquals(setOf("R1001", "R1002"), riders(activity))
        } finally {
            backOffice.setSetting("IVODisableFaceDataSync", sync)
        }
    }

    /**
     * J7: a trip with no confirmation number keeps its rider, from the vehicle's list (face sync off)
     * and from the index fetch (a V200 kiosk, whose list does not hold R1002).
     */
    @Test
    fun riderWithoutConfirmationNumberRegistered() {
        // setConfirmationNo returns the old number, which finally puts back; the rider's trip now
        // has an empty one.
        val confirmationNo = backOffice.setConfirmationNo("R1002", "")
        val sync = backOffice.setSetting("IVODisableFaceDataSync", "true")
        try {
            configureKiosk()
            grantPermissions()
            val screen = launch()
            val first = screen.get()
            waitFor("Ben Cruz registered from the vehicle's list", 20000) { first.riderListFromBackOffice.any { it.riderId == "R1002" } }
            assertEquals("", first.riderListFromBackOffice.single { it.riderId == "R1002" }.confirmationNo)

            // The first screen is ended before the second starts, so only the second is running.
            screen.pause().stop().destroy()
            backOffice.setSetting("IVODisableFaceDataSync", "false")
            // The setting saved from the first handshake is emptied too, so the second run takes
            // the server's new value.
            app.sharedPrefManager.disableFacesDataSync = ""
            // V200's list lacks this rider, so finding it on the second screen shows it came
            // through the index fetch.
            app.sharedPrefManager.saveVehicle("V200")
            val second = launch().get()
            waitFor("Ben Cruz registered from the index", 20000) { second.riderListFromBackOffice.any { it.riderId == "R1002" } }
        } finally {
            backOffice.setConfirmationNo("R1002", confirmationNo)
            backOffice.setSetting("IVODisableFaceDataSync", sync)
        }
    }

    /** J10: an answer naming the rider of a face sent as unknown makes it a known rider and hides its slot. */
    @Test
    fun onboardingAnswerMovesUnknownFaceToKnown() {
        val activity = launchConfigured()
        waitForHandshake(activity)
        val face = data.getAsJsonArray("riders")[0].asJsonObject["FaceImage"].asString
        val bitmap = app.utils.convertBase64ToBitmap(face)
        // Puts an unknown face under key "5" straight into the shared map, holding the first
        // rider's face and a 192-float array.
        MultiBoxTracker.unRecognizedRiders["5"] = UnRecognizedRider(5, "3", "F", "", "", "", "", "", bitmap,
            arrayOf(FloatArray(192)), 1f, app.utils.currentDataTime(0), false)
        // Sends the face for onboarding under key 5; slot 1 is checked at once, before the answer
        // can arrive.
        activity.onBoardingAPI(face, "", "", "", "", "key-5", "5", "FRONT")
        assertEquals(View.VISIBLE, activity.ivFace1.visibility)
        waitFor("known rider", 20000) { MultiBoxTracker.recognizedRiders.containsKey("R100175001") }
        // The moved rider's recognition is coloured green.
        assertEquals(Color.GREEN, MultiBoxTracker.recognizedRiders["R100175001"]!!.recognition.color)
        assertFalse(MultiBoxTracker.unRecognizedRiders.containsKey("5"))
        // The slot is hidden later than the move, so the test waits for it separately.
        waitFor("slot hidden", 15000) { activity.ivFace1.visibility == View.GONE }
    }

    /** J10: a failed onboarding call is shown. */
    @Test
    fun onboardingErrorShown() {
        val activity = launchConfigured()
        waitForHandshake(activity)
        try {
            // Only the onboarding path fails; the handshake before it already succeeded.
            backOffice.setFailing("IVO/IVOAOB", true)
            // The arguments only need to reach the server, which answers 503 whatever they are.
            activity.onBoardingAPI("", "", "", "R1001", "7", "key-1", "", "")
            waitFor("error toast", 20000) { ShadowToast.showedToast("Error in onBoardingAPI :HTTP 503 Server Error") }
        } finally {
            backOffice.setFailing("IVO/IVOAOB", false)
        }
    }

    /** J17: a handshake offering a newer version downloads the .apk, posts "IVO Downloaded" and says so. */
    @Test
    fun newerAppDownloaded() {
        val apk = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ivo.apk")
        try {
            // A version above the app's own makes the handshake offer the download.
            backOffice.setOfferedVersion("9.6")
            // On a phone the public Download folder lies in the external storage (FileProvider's external-path).
            ShadowEnvironment.setExternalStorageDirectory(apk.parentFile!!.parentFile!!.toPath())
            launchConfigured()
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Waits for the first notification; the last one posted must be the download's.
            waitFor("notification", 20000) { notifications.allNotifications.isNotEmpty() }
            assertEquals("IVO Downloaded", notifications.allNotifications.last().extras.getString("android.title"))
            // The file must exist and have content, not just the notification.
            assertTrue(apk.length() > 0)
            assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
                .contains("A new version of the app has been downloaded"))
        } finally {
            backOffice.setOfferedVersion(data.getAsJsonObject("app")["version"].asString)
        }
    }

    /** J17: a download broken off halfway is neither kept nor offered, and the app is no longer updating. */
    @Test
    fun brokenDownloadNotOffered() {
        val apk = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ivo.apk")
        try {
            backOffice.setOfferedVersion("9.6")
            // The server stops sending midway, so the download fails.
            backOffice.setDownloadCutShort(true)
            ShadowEnvironment.setExternalStorageDirectory(apk.parentFile!!.parentFile!!.toPath())
            val activity = launchConfigured()
            // The log file under cacheDir is the only sign of the failure that the test waits for.
            waitFor("the failed download logged", 20000) {
                File(app.cacheDir, "IVOLogs/DownloadApp_Logs.txt").let { it.exists() && it.readText().contains("Failed To Download") }
            }
            // Extra time, so a notification posted late would still be caught.
            idle(500)
            assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
            // The partial file must be gone and both update flags off.
            assertFalse(apk.exists())
            assertFalse(activity.isIvoAppUpdating)
            assertFalse(app.utils.isLatestAppDownloaded)
        } finally {
            backOffice.setDownloadCutShort(false)
            backOffice.setOfferedVersion(data.getAsJsonObject("app")["version"].asString)
        }
    }
}
