/*
 * Counts clicks in passwordCounter. Each click replaces the pending PasswordResetTask with a new
 * one due 1000 ms later, so only a one-second pause ends a burst of clicks.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.view.View

class PasswordClickListener(val detector: DetectorActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        detector.passwordCounter += 1

        if (detector.passwordButtonTimerTask != null) {
            detector.passwordButtonTimerTask!!.cancel()
            detector.passwordButtonTimer.purge()
        }
        detector.passwordButtonTimerTask = PasswordResetTask(this)
        detector.passwordButtonTimer.schedule(detector.passwordButtonTimerTask, 1000)
    }
}
