/*
 * Implementers are told when speech setup finishes and when a text finishes.
 */
package com.ralleren.ivo.ui.riderrecognition

/**
 * Called back by Utils.speakText around a spoken text.
 */
interface TTSListener {
    fun onSpeakingDone()

    fun onInitializationDone()
}
