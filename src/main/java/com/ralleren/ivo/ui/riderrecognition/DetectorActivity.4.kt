package com.ralleren.ivo.ui.riderrecognition

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.media.ImageReader.OnImageAvailableListener
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier.Recognition
import com.ralleren.ivo.utils.Utils
import ralleren.ivo.R
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class DetectorActivity : CameraActivity(), OnImageAvailableListener, MessageListener {

    private var deleteSpokenMessageTimerTask: TimerTask? = null
    private var fetchRiderFacesTimerTask: TimerTask? = null
    private var allowPushMessageTimerTask: TimerTask? = null
    private var resetInvalidQRCMsgTimerTask: TimerTask? = null

    private var statusUpdateAPITimerTask: TimerTask? = null
    private var retryOnBoardingTimerTask: TimerTask? = null
    internal var addRiderFaceTimerTask: TimerTask? = null
    internal var passwordButtonTimerTask: TimerTask? = null
    internal var hideFaceTimerTask: TimerTask? = null
    private var switchATSPDialog: Dialog? = null
    internal var addNewFaceDialog: Dialog? = null

    internal val addRiderFaceTimer = Timer()
    internal val passwordButtonTimer = Timer()

    private val statusUpdateAPITimer = Timer()
    private val retryOnBoardingTimer = Timer()
    private val deleteSpokenMessageTimer = Timer()
    private val fetchRiderFacesTimer = Timer()
    private val resetInvalidQRCMsgTimer = Timer()
    private val allowPushMessageTimer = Timer()
    internal val hideRiderFaceTimer = Timer()

    private var affiliateList = ArrayList<Affiliate>()
    private var riderListFromBackOffice: ArrayList<Recognition> = ArrayList()

    private var isAppOnFront = true
    private fun showAffiliateSelectionDialog(showCancel: Boolean) {
        try {
            // Dismiss any dialog still on screen before the field is pointed at a new one, or the
            // old one could no longer be dismissed.
            if (switchATSPDialog != null && switchATSPDialog?.isShowing!!) {
                switchATSPDialog?.dismiss()
            }
            val switchATSPLayout = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialogView = switchATSPLayout.inflate(R.layout.dialog_affiliate, null)
            switchATSPDialog = Dialog(this@DetectorActivity)
            switchATSPDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (switchATSPDialog != null) {
                if (switchATSPDialog?.window!=null){
                    switchATSPDialog?.window?.decorView?.setBackgroundResource(android.R.color.transparent)
                }
            }
            switchATSPDialog?.setContentView(dialogView)
            // Not cancelable, so only the buttons close it. With showCancel false, the dialog can
            // only be left by picking an affiliate.
            switchATSPDialog?.setCancelable(false)
            val btnOk = dialogView.findViewById<TextView>(R.id.btn_save)
            val btnCancel = dialogView.findViewById<TextView>(R.id.btn_cancel)
            if (showCancel) {
                btnCancel.visibility = View.VISIBLE
            } else {
                btnCancel.visibility = View.GONE
            }

            val rg = dialogView.findViewById<View>(R.id.rg_dfs_fontSelection) as RadioGroup
            for (aff in affiliateList) {
                val rb = RadioButton(applicationContext)
                rb.text = aff.affiliateName
                rb.setTextColor(Color.BLACK)
                rb.textSize = resources.getDimension(R.dimen._8ssp)
                // The radio button id is the affiliate ID parsed as an Int, so a non-numeric ID
                // throws here and the outer catch shows a toast instead of the dialog. The OK
                // handler turns the id back with toString, so a match needs the ID stored in plain
                // decimal form.
                rb.id = aff.affiliateID.toInt()
                rg.addView(rb)
            }

            btnOk.setOnClickListener {
                // -1 means no button is checked, so the dialog stays open until a choice is made.
                if (rg.checkedRadioButtonId != -1) {
                    if (switchATSPDialog != null) {
                        switchATSPDialog?.dismiss()
                    }
                    try {
                        // Saves the affiliate whose ID matches the checked button and sets it as
                        // the current ID. basicInitialization still runs if none matched.
                        val affID = rg.checkedRadioButtonId.toString()
                        for (aff in affiliateList) {
                            if (aff.affiliateID == affID) {
                                MyApplication.getInstance().sharedPrefManager.saveAffiliate(aff)
                                Utils.AFF_ID = affID
                            }
                        }
                        basicInitialization()
                    } catch (e: Exception) {
                        val msg = "[Exception in DetectorActivity:showSwitchATSPDialog:btnOk]  [${e.localizedMessage}]".trimIndent()
                        MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
                    }
                } else {
                    MyApplication.getInstance().utils.showToast(
                            this@DetectorActivity,
                            "Please select an affiliate",
                            false, "DetectorActivity" )
                }
            }
            btnCancel.setOnClickListener {
                switchATSPDialog?.dismiss()
            }
            switchATSPDialog?.show()
        } catch (e: Exception) {
            val msg = "[Exception in DetectorActivity:showSwitchATSPDialog]  [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
        }
    }

    private fun showAddFaceDialog(recognition: Recognition) {
        try {
            if (addNewFaceDialog != null && addNewFaceDialog?.isShowing!!) {
                addNewFaceDialog?.dismiss()
            }
            addNewFaceDialog = Dialog(this@DetectorActivity)
            addNewFaceDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            addNewFaceDialog!!.setContentView(R.layout.register_face_dialog)
            addNewFaceDialog!!.setCancelable(false)
            val ivFace = addNewFaceDialog!!.findViewById<View>(R.id.dlg_image) as ImageView
            val etName = addNewFaceDialog!!.findViewById<View>(R.id.et_face_name) as EditText
            val etRiderId = addNewFaceDialog!!.findViewById<View>(R.id.et_rider_id) as EditText
            val etAffId = addNewFaceDialog!!.findViewById<View>(R.id.et_prog_id) as EditText
            val btnSave = addNewFaceDialog!!.findViewById<View>(R.id.btnSave) as Button
            val btnCancel = addNewFaceDialog!!.findViewById<View>(R.id.btnCancel) as Button
            ivFace.setImageBitmap(recognition.straightFaceBitmap)
            // When there is no straight face bitmap, the listener gets an empty string in place of
            // an encoded image.
            val REID = if (recognition.straightFaceBitmap != null) {
                MyApplication.getInstance().utils.convertBitmapToBase64(recognition.straightFaceBitmap)
            } else {
                ""
            }
            btnSave.setOnClickListener(AddNewFaceClickListener(this, etName, etRiderId, etAffId, REID, recognition))
            btnCancel.setOnClickListener {
                addNewFaceDialog!!.dismiss()
            }
            addNewFaceDialog!!.show()
        } catch (e: Exception) {
            val msg = "Exception in DetectorActivity:showAddFaceDialog: ${e.localizedMessage}"
            MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
        }
    }

    // Sorts the rider list fetched from the back office
    internal fun sortRiderList() {
        try {
            // Lists of zero or one rider are left as they are. Sorting errors are only written to
            // the log file.
            if (!riderListFromBackOffice.isEmpty()) {
                if (riderListFromBackOffice.size > 1) {
                    riderListFromBackOffice.sortWith(Recognition.RiderListComparator)
                }
            }
        } catch (e: Exception) {
            val msg = "[Exception in DetectorActivity:sortRiderList] [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", msg)
        }
    }

    override fun onPause() {
        try {
            // Flags are cleared before cancelling, so a task that is already running sees the app
            // as not in front.
            isAppOnFront = false
            isFragmentInitialized = false
            if (addRiderFaceTimerTask != null) {
                // Only the tasks are cancelled; the Timers stay alive so the schedulers can reuse
                // them after the pause. purge drops cancelled tasks from each Timer's queue.
                addRiderFaceTimerTask?.cancel()
                addRiderFaceTimer.purge()
            }

            if (passwordButtonTimerTask != null) {
                passwordButtonTimerTask?.cancel()
                passwordButtonTimer.purge()
            }

            if (statusUpdateAPITimerTask != null) {
                statusUpdateAPITimerTask?.cancel()
                statusUpdateAPITimer.purge()
            }

            if (retryOnBoardingTimerTask != null) {
                retryOnBoardingTimerTask?.cancel()
                retryOnBoardingTimer.purge()
            }
            if (fetchRiderFacesTimerTask != null) {
                fetchRiderFacesTimerTask?.cancel()
                fetchRiderFacesTimer.purge()
            }
            if (resetInvalidQRCMsgTimerTask != null) {
                resetInvalidQRCMsgTimerTask?.cancel()
                resetInvalidQRCMsgTimer.purge()
                resetInvalidQRCMsgTimerTask = null
            }

            if (hideFaceTimerTask != null) {
                hideFaceTimerTask?.cancel()
                hideRiderFaceTimer.purge()
            }

            if (allowPushMessageTimerTask != null) {
                allowPushMessageTimerTask?.cancel()
                allowPushMessageTimer.purge()
            }

            if (deleteSpokenMessageTimerTask != null) {
                deleteSpokenMessageTimerTask?.cancel()
                deleteSpokenMessageTimer.purge()
            }
        } catch (e: Exception) {
            val msg = "[Exception in DetectorActivity:onPause] [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
        }
        // Kept outside the try, so the superclass is always paused even if cancelling fails.
        super.onPause()
    }

    internal fun fetchRidersFacesScheduler() {
        try {
            if (MyApplication.getInstance().sharedPrefManager.vehicle.isNotEmpty()) {
                if (fetchRiderFacesTimerTask != null) {
                    fetchRiderFacesTimerTask?.cancel()
                    fetchRiderFacesTimer.purge()
                }
                val task = FetchRidersFacesTask(this)
                fetchRiderFacesTimerTask = task
                // First run after 100 ms, then every tripListRefreshTime minutes. For example, 5
                // gives 5 * 60000 = 300000 ms. A TimerTask can be scheduled only once, so a fresh
                // task is made each call and the old one is cancelled so two fetches never repeat
                // side by side.
                fetchRiderFacesTimer.scheduleAtFixedRate(
                        task,
                        100,
                        MyApplication.getInstance().utils.tripListRefreshTime * 60000.toLong()
                )
            }
        } catch (e: Exception) {
            val msg = "[Exception in DetectorActivity:fetchRidersFacesScheduler]  [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.showToast(this@DetectorActivity, msg, true, "DetectorActivity")
        }
    }

    fun ivoStatusUpdateScheduler(reportingTimer: Long) {
        try {
            // Status updates are scheduled only when no vehicle is stored, the reverse of the face
            // fetch condition.
            if (MyApplication.getInstance().sharedPrefManager.vehicle.isEmpty()) {
                if (statusUpdateAPITimerTask != null) {
                    statusUpdateAPITimerTask?.cancel()
                    statusUpdateAPITimer.purge()
                }
                val task = StatusUpdateTask(this)
                statusUpdateAPITimerTask = task
                statusUpdateAPITimer.scheduleAtFixedRate(
                        task, (2000).toLong(), (reportingTimer * 1000)
                )
            }
        } catch (e: Exception) {
            val msg = "[Exception in DetectorActivity:ivoStatusUpdateScheduler]  [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", msg)
        }
    }

    private inner class FetchRidersFacesTask internal constructor(detectorActivity: DetectorActivity) : TimerTask() {
        override fun run() {
            // Runs on the Timer's own thread, not the main thread. The flag skips fetching while
            // the activity is paused.
            if (isAppOnFront) {
                MyApplication.getInstance().fetchRidersList(this@DetectorActivity)
            }
        }
    }

    private inner class StatusUpdateTask internal constructor(private val act: DetectorActivity) : TimerTask() {
        override fun run() {
            // Timer tasks run off the main thread, so the rollout fetch is posted to the main
            // looper.
            val mainHandler = Handler(Looper.getMainLooper())
            val myRunnable = Runnable {
                MyApplication.getInstance().fetchRolloutList(act)
            }
            mainHandler.post(myRunnable)
        }
    }

    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var detectorActivity: DetectorActivity
    }
}
