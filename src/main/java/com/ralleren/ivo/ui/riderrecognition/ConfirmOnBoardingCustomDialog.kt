/*
 * Builds a vertical layout of two text views when shown and displays it as a dialog without a
 * title.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.app.Activity
import android.app.Dialog
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Confirms an onboarding: the message above its detail line, in views built here.
 */
class ConfirmOnBoardingCustomDialog(activity: Activity) : Dialog(activity) {

    fun show(message: String, detail: String) {
        // The no-title feature has to be requested before setContentView, so each dialog instance
        // takes only one call to this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val tvMessage = TextView(context)
        tvMessage.text = message
        val tvDetail = TextView(context)
        tvDetail.text = detail
        layout.addView(tvMessage)
        layout.addView(tvDetail)
        setContentView(layout)
        show()
    }
}
