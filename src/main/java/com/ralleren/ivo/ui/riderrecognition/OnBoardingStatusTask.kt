/*
 * Timer task that hides face thumbnails for a finished onboarding. When it fires, it compares the
 * response's msgkey with the tag of each of the activity's three face views and hides every view
 * whose tag matches.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.view.View
import com.ralleren.ivo.data.models.responses.OnBoardingResponse
import com.ralleren.ivo.utils.Resource
import java.util.TimerTask

class OnBoardingStatusTask(private val onBoardingResponse: OnBoardingResponse, private val activity: DetectorActivity, private val resource: Resource<*>) : TimerTask() {
    override fun run() {
        // The timer fires on its own background thread, so the view changes are posted to the UI
        // thread. Each view is checked separately, so more than one can be hidden in a single run.
        activity.runOnUiThread {
            if(onBoardingResponse.msgkey == activity.ivFace1.tag){
                if (activity.ivFace1.visibility == View.VISIBLE) {
                    activity.ivFace1.visibility = View.GONE
                }
            }
            if(onBoardingResponse.msgkey == activity.ivFace2.tag){
                if (activity.ivFace2.visibility == View.VISIBLE) {
                    activity.ivFace2.visibility = View.GONE
                }
            }
            if(onBoardingResponse.msgkey == activity.ivFace3.tag){
                if (activity.ivFace3.visibility == View.VISIBLE) {
                    activity.ivFace3.visibility = View.GONE
                }
            }
        }
    }

}
