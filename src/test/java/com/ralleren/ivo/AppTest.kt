/*
 * Base for tests that run the whole app under Robolectric against a local back office server. One
 * server, started lazily in the companion, serves all tests. freshProcess resets the app's static
 * state and saves the server's URLs before each test, and endProcess ends the test's activities
 * and restores process-wide hooks after it. Tests call configureKiosk and grantPermissions before
 * launch. The camera helpers need a launched DetectorActivity, because they read its preview size
 * and reach the camera its fragment opened. waitFor and idle pump the main looper while real
 * background threads run.
 */
package com.ralleren.ivo

import android.Manifest
import android.content.Intent
import android.telephony.TelephonyManager
import backoffice.BackOffice
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.storage.SharedPrefManager
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity
import com.ralleren.ivo.ui.riderrecognition.MultiBoxTracker
import com.ralleren.ivo.utils.Utils
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the app as Android starts it, with the back-office stand-in on 127.0.0.1 behind the stored
 * server URL.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    companion object {
        // The app keeps its first Retrofit client for the whole process, so one back office serves
        // every test.
        val backOffice: BackOffice by lazy { BackOffice.start() }
        /**
         * Granted all at once by grantPermissions before a launch.
         */
        val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        /**
         * Reported as the phone's id by freshProcess and expected back in the DeviceNum fields of
         * request bodies.
         */
        const val DEVICE_ID = "358240051111110"
    }

    /**
     * Read anew on each use, because Robolectric builds a new application for every test.
     */
    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Robolectric keeps the app's classes, and so their static state, from test to test: this
     * puts back what a new process would have.
     */
    @Before
    fun freshProcess() {
        val instance = SharedPrefManager::class.java.getDeclaredField("mInstance")
        instance.isAccessible = true
        // The private singleton is nulled first, so getInstance below builds a new one on this
        // test's application instead of returning the old one.
        instance.set(null, null)
        app.sharedPrefManager = SharedPrefManager.getInstance(app)
        Utils.AFF_ID = "-1"
        Utils.DEVICE_ID = ""
        Utils.appRefreshFirstTime = true
        Utils.syncedVerbalMessages.clear()
        MultiBoxTracker.recognizedRiders.clear()
        MultiBoxTracker.unRecognizedRiders.clear()
        // A new process has no WebSocket open (one an earlier test opened is left idle).
        com.ralleren.ivo.services.websocket.WebSocketManager::class.java.getDeclaredField("isConnect")
            .apply { isAccessible = true }.setBoolean(null, false)
        // FileProvider keeps the roots it resolved (an earlier test's folders) in a process-wide cache.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as java.util.HashMap<*, *>).clear()
        // A phone runs the manifest's content providers as the process starts, ML Kit's
        // MlKitInitProvider (InputImage needs its MlKitContext) among them; Robolectric runs none.
        com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(app)
        // The device's id, as a phone reports it.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId(DEVICE_ID)
        // Saved after the preferences are rebuilt; the first test to get here also starts the
        // server through the lazy property.
        app.sharedPrefManager.saveSDHSUrl(backOffice.url())
        app.sharedPrefManager.saveRegisterFaceUrl(backOffice.registerFaceUrl())
    }

    /**
     * Ends what the process would end with it: the test's activities and their Timers, the crash
     * handler the activity set for every thread (Firebase's threads of this test go on) and the
     * FirebaseApp list, whose [DEFAULT] a second initializeApp would find.
     */
    @org.junit.After
    fun endProcess() {
        // runCatching keeps the teardown going for the remaining controllers when one fails, as
        // one a test already destroyed itself may.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        Thread.setDefaultUncaughtExceptionHandler(processCrashHandler)
        com.google.firebase.FirebaseApp.clearInstancesForTest()
    }

    /**
     * Captured when JUnit builds the test instance, before freshProcess and any launch, so it
     * holds the handler from before the activity replaced it.
     */
    private val processCrashHandler = Thread.getDefaultUncaughtExceptionHandler()

    fun grantPermissions() = shadowOf(app).grantPermissions(*PERMISSIONS)

    /** A configured kiosk: its affiliate and vehicle are saved, so the start goes on to the handshake. */
    fun configureKiosk() {
        app.sharedPrefManager.saveAffiliate(Affiliate("North Valley Transit", "11", true, "10"))
        app.sharedPrefManager.saveVehicle("V100")
    }

    /** A configured kiosk on vehicle V100, started and scanning: handshake answered, faces pulled. */
    fun launchScanning(): DetectorActivity {
        configureKiosk()
        grantPermissions()
        val activity = launch().get()
        // Scanning counts as reached once the faces are in and the status line is hidden.
        waitFor("scanning", 20000) {
            activity.facesPulledFromBackOffice &&
                activity.findViewById<android.view.View>(ralleren.ivo.R.id.tv_status).visibility == android.view.View.GONE
        }
        return activity
    }

    /** The camera keeps showing the picture (given the frame's shade) until the condition holds. */
    fun show(what: String, picture: (Int) -> android.graphics.Bitmap, condition: () -> Boolean) {
        var frame = 0
        // The condition is checked before each frame, so no frame is fed once it holds; frame++ %
        // 3 gives shades 0, 1, 2, 0, … so consecutive frames differ.
        waitFor(what, 20000) { condition() || run { feedFrame(picture(frame++ % 3)); false } }
    }

    /** A QR code holding text on a white wall, upside down as the sensor gives it. */
    fun qrPicture(text: String): android.graphics.Bitmap {
        val w = DetectorActivity.detectorActivity.previewWidth
        val h = DetectorActivity.detectorActivity.previewHeight
        val code = com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 240, 240)
        val picture = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        picture.eraseColor(android.graphics.Color.WHITE)
        for (y in 0 until 240) for (x in 0 until 240) {
            // Centres the code and flips it vertically: with h 480, code row 0 lands on picture
            // row 359 and row 239 on row 120.
            if (code[x, y]) picture.setPixel((w - 240) / 2 + x, h - 1 - ((h - 240) / 2 + y), android.graphics.Color.BLACK)
        }
        return picture
    }

    /** Starts the launcher activity of the manifest. */
    fun launch(): ActivityController<DetectorActivity> {
        // Reads the launcher from the manifest, so the test starts what a phone would; the cast
        // takes that activity to be DetectorActivity.
        val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<DetectorActivity>
        // setup runs create, start and resume; the controller is kept so endProcess can end it.
        return Robolectric.buildActivity(activityClass, intent).setup().also { launched.add(it) }
    }

    private val launched = ArrayList<ActivityController<DetectorActivity>>()

    /**
     * The camera the camera screen opened delivers the picture, scaled to the preview size, as one
     * NV21 preview frame (as the sensor gives it: the app turns frames upside down itself).
     */
    fun feedFrame(picture: android.graphics.Bitmap) {
        val activity = DetectorActivity.detectorActivity
        val w = activity.previewWidth
        val h = activity.previewHeight
        val argb = IntArray(w * h)
        // Scaled to the preview size so each pixel gives exactly one luma sample.
        android.graphics.Bitmap.createScaledBitmap(picture, w, h, true).getPixels(argb, 0, w, 0, 0, w, h)
        // w * h luma bytes, then w * h / 2 interleaved chroma bytes, the layout
        // convertYUV420SPToARGB8888 reads.
        val nv21 = ByteArray(w * h * 3 / 2)
        for (y in 0 until h) for (x in 0 until w) {
            val p = argb[y * w + x]
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            // Integer BT.601 RGB to Y: white gives ((220 * 255 + 128) shr 8) + 16 = 235, and black
            // gives 16.
            nv21[y * w + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
            // Chroma is taken from the top-left pixel of each 2x2 block; with x even, V goes at i
            // and U at i + 1, the NV21 order the reader expects.
            if (y % 2 == 0 && x % 2 == 0) {
                val i = w * h + (y / 2) * w + x
                nv21[i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                nv21[i + 1] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
            }
        }
        // The fragment keeps the camera it opened to itself.
        val fragment = activity.supportFragmentManager.findFragmentById(ralleren.ivo.R.id.container)!!
        // Reads the fragment's private camera field by reflection, so this helper depends on that
        // field's name.
        val camera = fragment.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(fragment)
        // Hands the bytes to the preview callback the fragment registered on that camera.
        shadowOf(camera as android.hardware.Camera).invokePreviewCallback(nv21)
    }

    /**
     * What the camera sees of a face picture (a 160x160 face image like the back office's): the
     * picture on its own background colour, scaled so the face fills most of the frame's height,
     * upside down as the sensor gives it. shade lightens it a little, as light does from frame to
     * frame.
     */
    fun cameraPicture(face: android.graphics.Bitmap, shade: Int = 0): android.graphics.Bitmap {
        val w = DetectorActivity.detectorActivity.previewWidth
        val h = DetectorActivity.detectorActivity.previewHeight
        val picture = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(picture)
        // The background takes the face picture's top-left pixel so the border blends into it.
        canvas.drawColor(face.getPixel(0, 0))
        canvas.scale(1f, -1f, w / 2f, h / 2f)
        // The drawn square is 1.25 times the frame height and centred: with h 480 it is 600 px,
        // running from -60 to 540, so its top and bottom are cut off.
        val side = h * 1.25f
        val paint = android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG)
        // The filter keeps each channel and adds shade to it: shade 2 adds 0x020202, two levels
        // per channel, capped at 255.
        paint.colorFilter = android.graphics.LightingColorFilter(0xFFFFFF, 0x010101 * shade)
        canvas.drawBitmap(face, null, android.graphics.RectF((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2), paint)
        return picture
    }

    /** Runs the main looper while the app's background work goes on, until the condition holds. */
    fun waitFor(what: String, timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            // The condition is tested before the deadline, so one that becomes true on the last
            // poll still passes.
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            idle(50)
        }
    }

    /** Lets the main looper and the app's background work run for the given time. */
    fun idle(millis: Long = 0) {
        // Runs what is already due first, so idle() with 0 still drains the queue. Each 50 ms step
        // sleeps in real time to let background threads work and moves the looper clock the same
        // amount: idle(120) takes three steps, 150 ms.
        ShadowLooper.idleMainLooper()
        var left = millis
        while (left > 0) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            left -= 50
        }
        ShadowLooper.idleMainLooper()
    }
}
