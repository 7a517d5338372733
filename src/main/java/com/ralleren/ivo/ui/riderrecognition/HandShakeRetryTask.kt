/*
 * When invoked as a function, suspends for five seconds and then calls the activity's handshake
 * again.
 */
package com.ralleren.ivo.ui.riderrecognition

import com.ralleren.ivo.utils.Resource
import kotlinx.coroutines.delay

internal class HandShakeRetryTask(private val activity: DetectorActivity, @Suppress("unused") private val resource: Resource<*>) {
    suspend operator fun invoke() {
        delay(5000)
        activity.handShakeApi()
    }
}
