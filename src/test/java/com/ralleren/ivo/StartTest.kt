package com.ralleren.ivo

import android.view.View
import com.ralleren.ivo.ui.riderrecognition.GraphicOverlay
import com.ralleren.ivo.ui.riderrecognition.customview.OverlayView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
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
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_eye_movement).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_head_adjustment).visibility)
        assertNotNull(activity.findViewById<GraphicOverlay>(R.id.graphic_overlayQRC))
        assertNotNull(activity.findViewById<OverlayView>(R.id.tracking_overlay))
    }
}
