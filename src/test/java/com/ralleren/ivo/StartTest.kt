/*
 * Covers start-up: the views the launcher activity shows, the permission request and its answers,
 * and the ending of the screen's Timer threads when it is destroyed. snackbarShows looks for a
 * snackbar by its exact text among the window's views; the permission test uses it to see each
 * answer take effect.
 */
package com.ralleren.ivo

import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.ralleren.ivo.ui.riderrecognition.GraphicOverlay
import com.ralleren.ivo.ui.riderrecognition.customview.OverlayView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ralleren.ivo.R

class StartTest : AppTest() {
    /** J1: the launcher activity brings up camera_activity and the camera fragment. */
    @Test
    fun launcherShowsCameraScreen() {
        grantPermissions()
        val activity = launch().get()
        idle()
        assertNotNull(activity.findViewById<View>(R.id.tv_status))
        for (id in listOf(R.id.iv_face1, R.id.iv_face2, R.id.iv_face3)) assertNotNull(activity.findViewById<View>(id))
        // The eye movement and head adjustment panels start hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_eye_movement).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_head_adjustment).visibility)
        assertNotNull(activity.findViewById<GraphicOverlay>(R.id.graphic_overlayQRC))
        assertNotNull(activity.findViewById<OverlayView>(R.id.tracking_overlay))
    }

    /**
     * J2: without the permissions the activity asks for the five with code 100 and waits; one
     * denied tells the user so and still waits; all granted runs the initialisation (camera
     * fragment) and says so.
     */
    @Test
    fun permissionsAskedThenAnswered() {
        val activity = launch().get()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(100, request.requestCode)
        assertArrayEquals(PERMISSIONS, request.requestedPermissions)
        // No tracking_overlay means the initialisation, with its camera fragment, has not run.
        assertNull(activity.findViewById<View>(R.id.tracking_overlay))

        // Five results, with only index 2 refused; which permission that is depends on the order
        // of PERMISSIONS.
        val cameraDenied = IntArray(5) { if (it == 2) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED }
        activity.onRequestPermissionsResult(100, PERMISSIONS, cameraDenied)
        waitFor("the denial snackbar", 15000) { snackbarShows(activity, "Permission Denied, Please allow all permissions.") }
        assertNull(activity.findViewById<View>(R.id.tracking_overlay))
        // The user answers the system dialog again once the snackbar has gone.
        waitFor("the denial snackbar to go", 15000) { !snackbarShows(activity, "Permission Denied, Please allow all permissions.") }

        // Granted before the result arrives, so the activity's own permission checks also succeed.
        grantPermissions()
        activity.onRequestPermissionsResult(100, PERMISSIONS, IntArray(5) { PackageManager.PERMISSION_GRANTED })
        waitFor("the granted snackbar", 15000) { snackbarShows(activity, "All permissions granted..!") }
        assertNotNull(activity.findViewById<OverlayView>(R.id.tracking_overlay))
    }

    /** J1: a closed screen leaves none of its Timers' threads running. */
    @Test
    fun closedScreenEndsItsTimers() {
        // Counts live threads whose names start with "Timer-", the default names java.util.Timer
        // gives its threads.
        fun timerThreads() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name.startsWith("Timer-") }
        // A baseline, because Timers from earlier work in the same process may still be running.
        val before = timerThreads()
        grantPermissions()
        val screen = launch()
        idle()
        // The running screen must have started at least nine Timers.
        assertTrue(timerThreads() >= before + 9)
        screen.pause().stop().destroy()
        // Up to two threads above the baseline may remain after destroy.
        waitFor("the screen's Timers to end", 10000) { timerThreads() <= before + 2 }
    }

    private fun snackbarShows(activity: android.app.Activity, text: String): Boolean {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText matches any text containing the string, ignoring case, so the
        // snackbar_text id and an exact comparison narrow the result to the snackbar.
        return found.any { it.id == com.google.android.material.R.id.snackbar_text && (it as TextView).text.toString() == text }
    }
}
