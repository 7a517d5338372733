package com.ralleren.ivo.ui.riderrecognition

import android.app.Dialog
import android.content.Context
import android.media.ImageReader
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.utils.Utils
import ralleren.ivo.R

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var detectorActivity: DetectorActivity
    }

    /**
     * Each dialog is kept in a field so a repeat call can see that one is already showing.
     */
    private var passwordDialog: Dialog? = null
    private var vehicleDialog: Dialog? = null
    private var settingsDialog: Dialog? = null

    private var affiliateList = ArrayList<Affiliate>()

    /**
     * Non-cancelable prompt. It can only be closed by entering a non-empty vehicle number, which
     * is saved before basicInitialization() runs.
     */
    private fun vehicleInputDialog() {
        // The try only covers building the dialog. The click listeners run later and sit outside
        // it.
        try {
            // Returning here stops a second copy of the dialog stacking on top of the first.
            if (vehicleDialog != null && vehicleDialog!!.isShowing)
                return

            vehicleDialog = Dialog(this)
            vehicleDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            vehicleDialog!!.setContentView(R.layout.dialog_vehicle)
            vehicleDialog!!.setCancelable(false)

            val btnOk = vehicleDialog!!.findViewById<Button>(R.id.dialog_vehicle_info_btn_ok)

            val etVehicleNumber = vehicleDialog!!.findViewById<TextView>(R.id.et_Vehicle_Number)

            vehicleDialog!!.show()

            btnOk?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(btnOk.windowToken, 0)

                    // An empty entry keeps the dialog open and shows a snackbar.
                    if (etVehicleNumber != null && etVehicleNumber.text?.length == 0) {
                        MyApplication.getInstance().utils.snack(
                            findViewById(android.R.id.content),
                            resources.getString(R.string.you_must_enter_vehicle_number), 0
                        )
                        return
                    } else {
                        MyApplication.getInstance().sharedPrefManager.saveVehicle(etVehicleNumber?.text.toString())

                        basicInitialization()

                        vehicleDialog?.dismiss()
                    }
                }
            })
        } catch (e: Exception) {
            val message: String =
                ("[Exception in DetectorActivity:vehicleInputDialog] [" + e.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", message)
        }
    }

    /**
     * Gate to the settings dialog. Only an exact match with the stored setting password opens it.
     */
    internal fun passwordDialog() {
        try {
            if (passwordDialog != null && passwordDialog!!.isShowing)
                return

            passwordDialog = Dialog(this)
            passwordDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            passwordDialog!!.setContentView(R.layout.dialog_password)
            passwordDialog!!.setCancelable(false)
            val btnOk = passwordDialog!!.findViewById<Button>(R.id.dialog_password_btn_ok)
            val btnCancel = passwordDialog!!.findViewById<Button>(R.id.dialog_password_btn_cancel)

            val etPassword = passwordDialog!!.findViewById<TextView>(R.id.et_password)

            passwordDialog!!.show()

            btnOk?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(btnOk.windowToken, 0)

                    if (etPassword == null)
                        return

                    if (etPassword.text.length == 0) {
                        MyApplication.getInstance().utils.snack(
                            findViewById(android.R.id.content),
                            "Please enter password", 0
                        )
                        return
                    } else {
                        // String equals is exact and case-sensitive.
                        if (etPassword.text.toString().equals(
                                MyApplication.getInstance().sharedPrefManager.settingPassword
                            )
                        ) {
                            // The settings dialog is opened before this one is dismissed. They are
                            // separate Dialog instances, so the order does not affect either.
                            settingsDialog()
                            passwordDialog?.dismiss()
                        } else {
                            MyApplication.getInstance().utils.snack(
                                findViewById(android.R.id.content),
                                "Password not matching..", 0
                            )
                            return
                        }
                    }
                }
            })

            btnCancel?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    passwordDialog?.dismiss()
                }
            })
        } catch (e: Exception) {
            val message =
                ("[Exception in DetectorActivity:passwordDialog] [" + e.localizedMessage + "]").trimIndent()
            // Errors here are shown as a toast, while the other dialogs write theirs to the log
            // file.
            MyApplication.getInstance().utils.showToast(this, message, true, "DetectorActivity")
        }

    }

    /**
     * Editable settings: vehicle, face confidence, server URL, affiliate, and the mode switches.
     * OK validates and saves the fields, then re-runs basicInitialization().
     */
    private fun settingsDialog() {
        try {
            if (settingsDialog != null && settingsDialog!!.isShowing)
                return

            settingsDialog = Dialog(this)
            settingsDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            settingsDialog!!.setContentView(R.layout.dialog_settings)
            settingsDialog!!.setCancelable(false)

            val btnOk = settingsDialog!!.findViewById<Button>(R.id.dialog_setting_btn_ok)
            val btnCancel = settingsDialog!!.findViewById<Button>(R.id.dialog_setting_btn_cancel)
            val resetFaces = settingsDialog!!.findViewById<Button>(R.id.dialog_setting_reset_faces)
            val sw_fetch_mode = settingsDialog!!.findViewById<SwitchMaterial>(R.id.fetch_switch_mode)
            val sw_admin_mode = settingsDialog!!.findViewById<SwitchMaterial>(R.id.admin_switch_mode)
            val etVehicleNumber = settingsDialog!!.findViewById<TextView>(R.id.et_vehicle_val)
            val etFaceValue = settingsDialog!!.findViewById<TextView>(R.id.et_Face_val)
            val tvAffiliate = settingsDialog!!.findViewById<TextView>(R.id.tv_affiliate)
            val etServerValue = settingsDialog!!.findViewById<TextView>(R.id.et_server_url_val)
            val tvVersion = settingsDialog!!.findViewById<TextView>(R.id.tv_app_version)
            val tvDeviceId = settingsDialog!!.findViewById<TextView>(R.id.tv_device_id)

            // The version text is a fixed string, not read from the package.
            tvVersion?.setText("Version : 9.5")
            tvDeviceId?.setText("Device ID : " + Utils.DEVICE_ID)

            etVehicleNumber?.text = MyApplication.getInstance().sharedPrefManager.getVehicle()
            // An empty saved face index falls back to the current FACE_CONFIDENCE_LEVEL, so the
            // field always shows a value.
            etFaceValue?.text = if (MyApplication.getInstance().sharedPrefManager.faceIndex.length > 0)
                MyApplication.getInstance().sharedPrefManager.faceIndex
            else
                MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL.toString()

            etServerValue?.text = Utils.BASE_URL

            tvAffiliate?.text = MyApplication.getInstance().sharedPrefManager.selectedAffiliate.affiliateName
            // The admin switch is set from preferences before its listener is attached, so this
            // initial state does not write the preference back or call adminModeGUI().
            sw_admin_mode?.isChecked = MyApplication.getInstance().sharedPrefManager.adminMode

            etVehicleNumber?.requestFocus()

            settingsDialog!!.show()

            tvAffiliate?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The affiliate picker opens only when there is at least one affiliate to
                    // choose from.
                    if (affiliateList.size > 0) {
                        showAffiliateSelectionDialog(true)
                    }
                }
            })

            sw_admin_mode?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                    // Admin and fetch mode are saved as soon as they are toggled, not on OK.
                    // Cancel does not undo them.
                    MyApplication.getInstance().sharedPrefManager.adminMode = button.isChecked

                    adminModeGUI()
                }
            })

            sw_fetch_mode?.setOnCheckedChangeListener { buttonView, _ ->
                MyApplication.getInstance().sharedPrefManager.fetchModeRecognition = buttonView.isChecked
            }

            btnOk?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(btnOk.windowToken, 0)

                    // The fields are checked in order: vehicle, face index, server URL. The first
                    // empty one shows a snackbar and leaves the dialog open with nothing saved.
                    if (etVehicleNumber?.text.toString().length == 0) {
                        MyApplication.getInstance().utils.snack(
                            findViewById(android.R.id.content),
                            resources.getString(R.string.you_must_enter_vehicle_number), 0
                        )
                        return
                    } else if (etFaceValue?.text.toString().length == 0) {
                        MyApplication.getInstance().utils.snack(
                            findViewById(android.R.id.content),
                            resources.getString(R.string.you_must_enter_face_index), 0
                        )
                        return
                    } else if (etServerValue?.text.toString().length == 0) {
                        MyApplication.getInstance().utils.snack(
                            findViewById(android.R.id.content),
                            resources.getString(R.string.dialog_settings_sdhs_url), 0
                        )
                        return
                    } else {
                        MyApplication.getInstance().sharedPrefManager.saveFaceIndex(
                            etFaceValue?.text.toString()
                        )
                        MyApplication.getInstance().sharedPrefManager.saveVehicle(etVehicleNumber?.text.toString())

                        var serverUrl: String
                        // Makes the stored URL end in exactly one added slash: "abc" becomes
                        // "abc/", and "abc/" is kept as is.
                        if (etServerValue?.text.toString().endsWith("/"))
                            serverUrl = etServerValue?.text.toString()
                        else
                            serverUrl = etServerValue?.text.toString() + "/"

                        MyApplication.getInstance().sharedPrefManager.saveSDHSUrl(serverUrl)
                        // The URL is both saved and put into Utils.BASE_URL, so the running
                        // session uses it without a restart.
                        Utils.BASE_URL = serverUrl

                        // The face value must parse as a Double: "0.75" gives 0.75, and text such
                        // as "abc" throws NumberFormatException. By then the raw text has already
                        // been saved by saveFaceIndex above.
                        MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL =
                            etFaceValue?.text.toString().toDouble()

                        // The dialog is dismissed before basicInitialization() runs.
                        settingsDialog?.dismiss()

                        basicInitialization()
                    }
                }
            })

            btnCancel?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    settingsDialog?.dismiss()
                }
            })

            // Clearing faces acts immediately. It does not wait for OK and cannot be undone by
            // Cancel.
            resetFaces?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    clearAllFaces()
                }
            })
        } catch (e: Exception) {
            val message =
                ("[Exception in DetectorActivity:settingsDialog] [" + e.localizedMessage + "]").trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", message)
        }

    }

}
