/*
 * Timer task that, on each run, launches a main-thread coroutine to call the activity's
 * statusUpdateApi.
 */
package com.ralleren.ivo.ui.riderrecognition

import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IvoStatusUpdateTask(private val activity: DetectorActivity) : TimerTask() {
    override fun run() {
        CoroutineScope(Dispatchers.Main).launch {
            activity.statusUpdateApi()
        }
    }

}
