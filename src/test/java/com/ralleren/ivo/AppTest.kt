package com.ralleren.ivo

import android.Manifest
import android.content.Intent
import android.telephony.TelephonyManager
import backoffice.BackOffice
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
        val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        const val DEVICE_ID = "358240051111110"
    }

    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Robolectric keeps the app's classes, and so their static state, from test to test: this
     * puts back what a new process would have.
     */
    @Before
    fun freshProcess() {
        val instance = SharedPrefManager::class.java.getDeclaredField("mInstance")
        instance.isAccessible = true
        instance.set(null, null)
        app.sharedPrefManager = SharedPrefManager.getInstance(app)
        Utils.AFF_ID = "-1"
        Utils.DEVICE_ID = ""
        Utils.appRefreshFirstTime = true
        Utils.syncedVerbalMessages.clear()
        MultiBoxTracker.recognizedRiders.clear()
        MultiBoxTracker.unRecognizedRiders.clear()
        // The device's id, as a phone reports it.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId(DEVICE_ID)
        app.sharedPrefManager.saveSDHSUrl(backOffice.url())
        app.sharedPrefManager.saveRegisterFaceUrl(backOffice.registerFaceUrl())
    }

    fun grantPermissions() = shadowOf(app).grantPermissions(*PERMISSIONS)

    /** Starts the launcher activity of the manifest. */
    fun launch(): ActivityController<DetectorActivity> {
        val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<DetectorActivity>
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    /** Runs the main looper while the app's background work goes on, until the condition holds. */
    fun waitFor(what: String, timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            idle(50)
        }
    }

    /** Lets the main looper and the app's background work run for the given time. */
    fun idle(millis: Long = 0) {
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
