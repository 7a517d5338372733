/*
 * Periodically refetches rider faces through the activity, then empties its recognized and unknown
 * rider lists.
 */
package com.ralleren.ivo.ui.riderrecognition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.TimerTask

@Suppress("NAME_SHADOWING")
class FetchRidersFacesTask(private val activity: DetectorActivity) : TimerTask() {
    override fun run() {
        // run is called on the timer's own thread, so the work is moved onto the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            activity.fetchRiderFacesVehicleBasedApi()
            activity.recognizedRiderList.clear()
            activity.unknownRecognizedList.clear()
        }
    }
}
