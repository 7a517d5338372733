package com.ralleren.ivo.ui.riderrecognition

import java.util.TimerTask

/**
 * Runs one second after the last tap. Three or more taps mark a new face registration as pending,
 * then the count restarts.
 */
class RegisterFaceResetTask(private val listener: RegisterFaceClickListener) : TimerTask() {
    override fun run() {
        if (listener.detector.registerFaceCounter >=  3) { // Register a new face only after three quick taps
            listener.detector.addPending = true
            listener.detector.isRegisterNewFace = true
        }
        listener.detector.registerFaceCounter = 0
    }
}
