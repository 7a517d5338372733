package com.ralleren.ivo.ui.riderrecognition

import android.graphics.Matrix
import android.graphics.RectF
import android.media.ImageReader
import android.util.Size
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.classes.DownloadFile
import com.ralleren.ivo.data.models.requests.HandShakeRequest
import com.ralleren.ivo.data.models.responses.AffiliatesResponse
import com.ralleren.ivo.services.GPSTracker
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import com.ralleren.ivo.ui.riderrecognition.viewmodel.DetectorViewModel
import com.ralleren.ivo.utils.Resource
import com.ralleren.ivo.utils.Status
import com.ralleren.ivo.utils.Utils
import es.dmoral.toasty.Toasty
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {
    companion object {
        private val DESIRED_PREVIEW_SIZE = Size(640, 480)
        lateinit var detectorActivity: DetectorActivity
    }

    private var isSameQRC = false
    lateinit var viewModel: DetectorViewModel
    private val resetInvalidQRCMsgTimer = Timer()
    private var resetInvalidQRCMsgTimerTask: TimerTask? = null

    private lateinit var tvStatus: TextView
    private var isIvoAppUpdating = false
    private val affiliateList: ArrayList<Affiliate> = ArrayList()
    private var messageToSpeak = ""
    private var gpsTracker: GPSTracker? = null

    private fun invalidQRCMessage(riderID: String, isInvalidRiderId: Boolean) {
        try {
            if (!isSameQRC) {
                isSameQRC = true
                val recognition = SimilarityClassifier.Recognition(riderID, "", "", 1F, RectF())
                val msg = if (isInvalidRiderId)
                    MyApplication.getInstance().utils.selectMessageFromVerbalList("InvalidRiderId", MyApplication.getInstance().utils.appLanguage, "", recognition)
                else
                    MyApplication.getInstance().utils.selectMessageFromVerbalList("invalidQRC", MyApplication.getInstance().utils.appLanguage, "", recognition)

                messageToSpeak("", msg, MyApplication.getInstance().utils.appLanguage)
                if (resetInvalidQRCMsgTimerTask == null) {
                    // Allow the same QR code message again once the re-attempt timer runs out
                    resetInvalidQRCMsgTimerTask = object : TimerTask() {
                        override fun run() {
                            isSameQRC = false
                            resetInvalidQRCMsgTimerTask = null
                        }
                    }
                    resetInvalidQRCMsgTimer.schedule(resetInvalidQRCMsgTimerTask, MyApplication.getInstance().utils.ivoReAttemptQRCScanTimer * 1000)
                }
            }
        } catch (ex: Exception) {
            val exception =
                ("[Exception in DetectorActivity:invalidQRCMessage]  [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, exception, true, "DetectorActivity")
        }
    }

    override val desiredPreviewFrameSize: Size
        get() = if (MyApplication.getInstance().utils.getDeviceOrientation(this) == 1)
            DESIRED_PREVIEW_SIZE
        else
            MyApplication.getInstance().utils.getScreenWidthHeight(this)

    private fun createTransform(
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int,
        applyRotation: Int
    ): Matrix {
        val matrix = Matrix()
        try {
            if (applyRotation != 0) {
                // Translate so center of image is at origin.
                matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f)

                // Rotate around origin.
                matrix.postRotate(applyRotation.toFloat())
            }
            if (applyRotation != 0) {

                // Translate back from origin centered reference to destination frame.
                matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f)
            }
        } catch (ex: Exception) {
            val exception = "Exception in DetectorActivity:createTransform: " + ex.localizedMessage
            MyApplication.getInstance().utils.showToast(this, exception, true, "DetectorActivity")
        }

        return matrix
    }

    fun updateActivationStatus(statusMessage: String) {
        try {
            tvStatus.text = statusMessage
                .plus("\n")
                .plus("IMEI: ").plus(Utils.DEVICE_ID)
            if (MyApplication.getInstance().utils.isActivationRequired()) {
                tvStatus.visibility = View.VISIBLE
                messageToSpeak(
                    "",
                    statusMessage,
                    MyApplication.getInstance().utils.appLanguage
                )
            } else {
                tvStatus.visibility = View.GONE
            }
        } catch (ex: Exception) {
            val exception =
                ("[Exception in DetectorActivity:updateActivationStatus] [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.writeLogFile("ActivationStatusUpdate", exception)
        }
    }

    fun downloadNewApp(appLink: String) {
        try {
            if (MyApplication.getInstance().utils.isLatestAppDownloaded()) {
                detectorActivity.messageToSpeak(
                    "",
                    MyApplication.getInstance().utils.selectMessageFromVerbalList(
                        "AppUpdateDownloaded",
                        MyApplication.getInstance().utils.appLanguage,
                        "",
                        SimilarityClassifier.Recognition("", "", "", 1F, RectF())
                    ),
                    MyApplication.getInstance().utils.appLanguage
                )
            } else {
                if (appLink.endsWith(".apk"))
                    DownloadFile(this).execute(appLink)
            }
        } catch (ex: Exception) {
            isIvoAppUpdating = false
            val exception =
                ("[Exception in DetectorActivity:downloadNewApp] [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, exception, true, "DownloadApp")
        }
    }

    fun handShakeApi() {
        try {
            val body = HandShakeRequest(
                Utils.AFF_ID,
                "9.5",
                gpsTracker?.latitude1.toString(),
                gpsTracker!!.addressLine,
                gpsTracker!!.longitude1.toString(),
                "",
                Utils.DEVICE_ID,
                MyApplication.getInstance().utils.deviceName,
                MyApplication.getInstance().FcmTokenId,
                MyApplication.getInstance().sharedPrefManager.vehicle
            )
            MyApplication.getInstance().utils.writeLogFile("HandShakeAPI", body.toString())
            viewModel.handShakeAPI(body).observe(this, HandShakeApiObserver(this))
        } catch (ex: Exception) {
            // Retry the handshake after five seconds
            lifecycleScope.launch {
                delay(5000)
                handShakeApi()
            }
            val exception =
                ("[Exception in DetectorActivity:handShakeApi] [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, exception, true, "HandShakeAPI")
        }
    }

    fun getAffiliates(justListRequired: Boolean) {
        try {
            MyApplication.getInstance().utils.writeLogFile("AffiliatesAPI", "Request : ${Utils.AFF_ID}")
            viewModel.fetchAffiliates(Utils.AFF_ID)
                .observe(this, Observer { resource: Resource<AffiliatesResponse>? ->
                    if (resource != null) {
                        when (resource.status) {
                            Status.SUCCESS -> {
                                progressBar.visibility = View.GONE
                                val response = resource.data
                                if (response != null) {
                                    affiliateList.clear()
                                    if (response.familyList.isNotEmpty()) {
                                        for (i in response.familyList.indices) {
                                            val temp = Affiliate()
                                            temp.affiliateName = response.familyList[i].affiliateName
                                            temp.affiliateID =
                                                response.familyList[i].iAffiliateID.toString()
                                            temp.familyOwner = response.familyList[i].isFamilyOwner
                                            temp.familyOwnerID =
                                                response.familyList[i].iFamilyOwnerID.toString()
                                            affiliateList.add(temp)
                                        }

                                        if (!justListRequired) {
                                            if (MyApplication.getInstance().sharedPrefManager.selectedAffiliate.affiliateID == "-1" && affiliateList.size > 1)
                                                showAffiliateSelectionDialog(false)
                                            else if (affiliateList.size == 1) {
                                                MyApplication.getInstance().sharedPrefManager.saveAffiliate(
                                                    affiliateList[0]
                                                )
                                                Utils.AFF_ID = affiliateList[0].affiliateID
                                                basicInitialization()
                                            } else
                                                Toasty.error(
                                                    this,
                                                    "No Affiliate found",
                                                    Toasty.LENGTH_LONG,
                                                    true
                                                ).show()
                                        }
                                    }
                                    MyApplication.getInstance().utils.writeLogFile(
                                        "AffiliatesAPI",
                                        "Response: $response"
                                    )
                                }
                            }
                            Status.ERROR -> {
                                progressBar.visibility = View.GONE
                                MyApplication.getInstance().utils.writeLogFile(
                                    "AffiliatesAPI",
                                    resource.message.toString()
                                )
                                Toasty.error(
                                    this,
                                    "Error in AffiliatesAPI :" + resource.message,
                                    Toasty.LENGTH_LONG,
                                    true
                                ).show()
                            }
                            Status.LOADING -> progressBar.visibility = View.VISIBLE
                        }
                    }
                })
        } catch (ex: Exception) {
            val exception =
                ("[Exception in DetectorActivity:getAffiliates] [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.showToast(this, exception, true, "AffiliatesAPI")
        }
    }

}
