/*
 * After a one-second pause, three or more counted clicks open passwordDialog on the UI thread, and
 * the count is always reset afterwards.
 */
package com.ralleren.ivo.ui.riderrecognition

import java.util.TimerTask

class PasswordResetTask(private val listener: PasswordClickListener) : TimerTask() {
    override fun run() {
        if (listener.detector.passwordCounter >= 3) {
            listener.detector.runOnUiThread { listener.detector.passwordDialog() }
        }
        listener.detector.passwordCounter = 0
    }
}
