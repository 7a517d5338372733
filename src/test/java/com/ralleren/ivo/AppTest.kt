package com.ralleren.ivo

import android.Manifest
import android.content.Intent
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import backoffice.BackOffice
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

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

    @Before
    fun pointAtBackOffice() {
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
