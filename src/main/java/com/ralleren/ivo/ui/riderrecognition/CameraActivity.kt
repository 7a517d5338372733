/*
 * Gives subclasses a stream of camera frames as ARGB ints, one at a time. onCreate starts the
 * background thread that runInBackground posts to. setFragment installs the preview fragment,
 * which calls onPreviewStarted once the preview runs; that sizes the shared rgbBytes buffer and
 * then passes the size on to onPreviewSizeChosen. Each frame, NV21 from onPreviewFrame or
 * YUV_420_888 from onImageAvailable, is converted into that same buffer before processImage is
 * called. The subclass must end every frame with readyForNextImage, because until then every newer
 * frame is dropped.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.hardware.Camera
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import androidx.appcompat.app.AppCompatActivity
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.ui.riderrecognition.env.ImageUtils
import ralleren.ivo.R

/**
 * Base of the camera screen. It shows camera_activity, puts the camera preview fragment into its
 * container and turns each camera frame into ARGB pixels for processImage. A new frame is taken
 * only after readyForNextImage has released the previous one.
 */
abstract class CameraActivity : AppCompatActivity(), ImageReader.OnImageAvailableListener,
    Camera.PreviewCallback {

    /**
     * Preview size in pixels, set by onPreviewStarted; both converters treat every frame as this
     * size.
     */
    var previewWidth = 0
    var previewHeight = 0
    var isFragmentInitialized = false

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * True from taking a frame until its release callback runs; volatile so a release made by
     * readyForNextImage on another thread is seen by the next camera callback.
     */
    @Volatile
    private var isProcessingFrame = false
    /**
     * Holds previewWidth x previewHeight ints, e.g. 307200 for 640x480, allocated in
     * onPreviewStarted and overwritten by every frame; it is null before that, so getRgbBytes
     * throws.
     */
    private var rgbBytes: IntArray? = null
    private val yuvBytes = arrayOfNulls<ByteArray>(3)
    @Volatile
    private var postInferenceCallback: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camera_activity)

        handlerThread = HandlerThread("inference")
        handlerThread!!.start()
        handler = Handler(handlerThread!!.looper)
    }

    override fun onDestroy() {
        // quitSafely lets messages already due run before the looper stops; once handler is null,
        // later runInBackground calls post nothing.
        handlerThread?.quitSafely()
        handlerThread = null
        handler = null
        super.onDestroy()
    }

    /** Shows the camera preview fragment, with the layout given by getLayoutId, in R.id.container. */
    protected fun setFragment() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, LegacyCameraConnectionFragment())
            .commit()
    }

    /**
     * Called by the camera fragment once the preview runs: keeps the preview size and rotation
     * and hands them to onPreviewSizeChosen.
     */
    fun onPreviewStarted(size: Size, rotation: Int) {
        previewWidth = size.width
        previewHeight = size.height
        rgbBytes = IntArray(previewWidth * previewHeight)
        onPreviewSizeChosen(size, rotation)
    }

    /** Legacy camera frame, in NV21. */
    override fun onPreviewFrame(bytes: ByteArray, camera: Camera) {
        if (isProcessingFrame) {
            // Frame dropped while the previous one is still being processed.
            return
        }
        isProcessingFrame = true
        postInferenceCallback = Runnable {
            isProcessingFrame = false
        }
        try {
            ImageUtils.convertYUV420SPToARGB8888(bytes, previewWidth, previewHeight, rgbBytes!!)
            processImage()
        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "CameraActivity",
                "[Exception in CameraActivity:onPreviewFrame] [${e.localizedMessage}]"
            )
            // Releasing here keeps a failed frame from leaving isProcessingFrame set, which would
            // drop every later frame.
            readyForNextImage()
        }
    }

    /** Camera2 frame from an ImageReader, in YUV_420_888. */
    override fun onImageAvailable(reader: ImageReader) {
        if (isProcessingFrame) {
            // Frame dropped while the previous one is still being processed.
            reader.acquireLatestImage()?.close()
            return
        }
        val image = reader.acquireLatestImage() ?: return
        isProcessingFrame = true
        postInferenceCallback = Runnable {
            image.close()
            isProcessingFrame = false
        }
        try {
            val planes = image.planes
            for (i in planes.indices) {
                val buffer = planes[i].buffer
                // On the first frame yuvBytes[i] is null, so null != capacity holds and the array
                // is created; after that it is only replaced when a plane's capacity changes.
                if (yuvBytes[i]?.size != buffer.capacity()) {
                    yuvBytes[i] = ByteArray(buffer.capacity())
                }
                buffer.get(yuvBytes[i]!!)
            }
            // Row and pixel strides are passed because image planes may pad their rows and
            // interleave chroma, so a plane's layout is not simply previewWidth bytes per row.
            ImageUtils.convertYUV420ToARGB8888(
                yuvBytes[0]!!,
                yuvBytes[1]!!,
                yuvBytes[2]!!,
                previewWidth,
                previewHeight,
                planes[0].rowStride,
                planes[1].rowStride,
                planes[1].pixelStride,
                rgbBytes!!
            )
            processImage()
        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "CameraActivity",
                "[Exception in CameraActivity:onImageAvailable] [${e.localizedMessage}]"
            )
            readyForNextImage()
        }
    }

    /** The ARGB pixels of the frame being processed, previewWidth x previewHeight. */
    protected fun getRgbBytes(): IntArray {
        return rgbBytes!!
    }

    /** Releases the current frame so the next one can be processed. Repeated calls do nothing. */
    @Synchronized
    fun readyForNextImage() {
        // Taking and clearing the callback before running it, under the lock, means a second call
        // finds null, so an image is never closed twice.
        val callback = postInferenceCallback
        postInferenceCallback = null
        callback?.run()
    }

    /** Runs r on the background inference thread. */
    fun runInBackground(r: Runnable) {
        handler?.post(r)
    }

    /** The display rotation in degrees: 0, 90, 180 or 270. */
    fun getScreenOrientation(): Int {
        return when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_270 -> 270
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_90 -> 90
            else -> 0
        }
    }

    /**
     * Called with rgbBytes holding the new frame; it must lead to readyForNextImage, or no further
     * frame is processed.
     */
    protected abstract fun processImage()

    protected abstract fun onPreviewSizeChosen(size: Size, rotation: Int)

    abstract fun getLayoutId(): Int

    abstract val desiredPreviewFrameSize: Size
}
