package com.ralleren.ivo.ui.riderrecognition

import com.google.android.gms.tasks.OnFailureListener

object QrcFailureListener : OnFailureListener {
    override fun onFailure(it: Exception) {
        // Only prints the message, with no newline; the failure is otherwise ignored.
        System.out.print(it.message)
    }
}
