/*
 * Owns the camera for the screen across its lifecycle. onResume opens the camera on the
 * TextureView's surface or, if that is not ready, on an offscreen texture; when the surface
 * appears, the listener calls startCamera again, which only moves the running preview. onPause
 * releases the camera, so each resume opens it afresh, while the offscreen texture lives until
 * onDestroy. Frames reach the activity's onPreviewFrame through setPreviewCallback, on the thread
 * that opened the camera, which here is the main thread.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ralleren.ivo.MyApplication
import ralleren.ivo.R

/**
 * Camera preview fragment on the legacy camera (android.hardware.Camera). It shows the host
 * CameraActivity's layout (getLayoutId), opens the front camera, or camera 0 when there is no
 * front camera, at the supported preview size nearest desiredPreviewFrameSize, and hands every
 * NV21 preview frame to the activity.
 */
class LegacyCameraConnectionFragment : Fragment() {

    /**
     * Non-null only between startCamera and stopCamera; startCamera tests it to choose between
     * opening the camera and retargeting the preview.
     */
    private var camera: Camera? = null
    private lateinit var textureView: TextureView

    // Preview target while the TextureView has no surface yet.
    private var offscreenTexture: SurfaceTexture? = null

    // The activity learns the preview size once per fragment.
    private var previewSizeChosen = false

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            startCamera(texture)
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

        // Returning true lets the TextureView release the texture; the camera itself is stopped
        // only in onPause.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The host must be a CameraActivity whose layout holds R.id.texture, or the cast or the
        // view lookup fails.
        return inflater.inflate((requireActivity() as CameraActivity).getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textureView = view.findViewById(R.id.texture)
        textureView.surfaceTextureListener = surfaceTextureListener
    }

    override fun onResume() {
        super.onResume()
        // When the TextureView's surface is not there yet, the preview starts on an offscreen
        // texture and moves to the view's surface once onSurfaceTextureAvailable reports it.
        if (textureView.isAvailable) {
            startCamera(textureView.surfaceTexture!!)
        } else {
            if (offscreenTexture == null) offscreenTexture = SurfaceTexture(0)
            startCamera(offscreenTexture!!)
        }
    }

    override fun onPause() {
        stopCamera()
        super.onPause()
    }

    override fun onDestroy() {
        offscreenTexture?.release()
        offscreenTexture = null
        super.onDestroy()
    }

    /** Opens the camera if needed and runs the preview on the given texture. */
    private fun startCamera(texture: SurfaceTexture) {
        val activity = requireActivity() as CameraActivity
        try {
            if (camera == null) {
                val info = Camera.CameraInfo()
                val cameraId = frontCameraId(info)
                val camera = Camera.open(cameraId)
                this.camera = camera

                val parameters = camera.parameters
                val desired = activity.desiredPreviewFrameSize
                // Picks the nearest size by the sum of the width and height gaps, keeping the
                // first size on ties. When 640x480 is wanted, 800x600 scores 160 + 120 = 280 and
                // 720x480 scores 80, so 720x480 is chosen.
                var previewSize = parameters.supportedPreviewSizes[0]
                for (size in parameters.supportedPreviewSizes) {
                    if (Math.abs(size.width - desired.width) + Math.abs(size.height - desired.height) <
                        Math.abs(previewSize.width - desired.width) + Math.abs(previewSize.height - desired.height)
                    ) {
                        previewSize = size
                    }
                }
                parameters.setPreviewSize(previewSize.width, previewSize.height)
                // NV21 is the layout that onPreviewFrame converts.
                parameters.previewFormat = ImageFormat.NV21
                camera.parameters = parameters
                camera.setDisplayOrientation(displayOrientation(info, activity.getScreenOrientation()))

                // The callback is set before startPreview, so the first preview frames already
                // reach the activity.
                camera.setPreviewCallback(activity)
                camera.setPreviewTexture(texture)
                camera.startPreview()

                // Opening again after a pause does not call onPreviewStarted a second time, so the
                // activity keeps the buffer and rotation from the first open.
                if (!previewSizeChosen) {
                    previewSizeChosen = true
                    // The rotation passed is the sensor's mounting orientation from info, not the
                    // display's rotation.
                    activity.onPreviewStarted(Size(previewSize.width, previewSize.height), info.orientation)
                }
            } else {
                // Already open on the offscreen texture: move the preview to the view's surface.
                camera!!.stopPreview()
                camera!!.setPreviewTexture(texture)
                camera!!.startPreview()
            }
        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "LegacyCameraConnectionFragment",
                "[Exception in LegacyCameraConnectionFragment:startCamera] [${e.localizedMessage}]"
            )
        }
    }

    private fun stopCamera() {
        camera?.let {
            // The callback is cleared first, so no frame reaches the activity once the camera is
            // released.
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    /**
     * Returns the id of the first front-facing camera, or 0 when there is none, and leaves that
     * camera's details in info.
     */
    private fun frontCameraId(info: Camera.CameraInfo): Int {
        // With a back camera 0 and a front camera 1 it returns 1 and leaves the details of camera
        // 1 in info. With no cameras, info is left as it is and opening camera 0 then fails into
        // startCamera's catch.
        val count = Camera.getNumberOfCameras()
        for (id in 0 until count) {
            Camera.getCameraInfo(id, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return id
        }
        if (count > 0) Camera.getCameraInfo(0, info)
        return 0
    }

    /** Clockwise rotation that shows the preview upright on a display turned by screenDegrees. */
    private fun displayOrientation(info: Camera.CameraInfo, screenDegrees: Int): Int {
        // For the front camera with sensor 270 on an unrotated screen: (270 + 0) % 360 = 270 and
        // 360 - 270 = 90. For the back camera with sensor 90 and the screen at 90: (90 - 90 + 360)
        // % 360 = 0.
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so the rotation is undone after the mirror.
            (360 - (info.orientation + screenDegrees) % 360) % 360
        } else {
            (info.orientation - screenDegrees + 360) % 360
        }
    }
}
