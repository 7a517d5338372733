/*
 * Counts clicks in registerFaceCounter. Each click swaps the pending RegisterFaceResetTask for a
 * new one due 1000 ms later, so that task runs only after a one-second pause.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.view.View

class RegisterFaceClickListener(val detector: DetectorActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        detector.registerFaceCounter += 1

        if (detector.addRiderFaceTimerTask != null) {
            detector.addRiderFaceTimerTask!!.cancel()
            detector.addRiderFaceTimer.purge()
        }
        detector.addRiderFaceTimerTask = RegisterFaceResetTask(this)
        detector.addRiderFaceTimer.schedule(detector.addRiderFaceTimerTask, 1000)
    }
}
