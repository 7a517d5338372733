/*
 * Prints the failure's message to standard output, without a newline, and does nothing else.
 */
package com.ralleren.ivo.ui.riderrecognition

import com.google.android.gms.tasks.OnFailureListener

object QrcFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        System.out.print(e.message)
    }
}
