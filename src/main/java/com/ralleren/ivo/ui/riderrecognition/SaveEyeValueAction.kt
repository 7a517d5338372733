/*
 * When invoked, saves the given text through saveEyeValue; a null text is saved as the string
 * "null".
 */
package com.ralleren.ivo.ui.riderrecognition

import com.ralleren.ivo.MyApplication

class SaveEyeValueAction(private val s: CharSequence?) : () -> Unit{
    override fun invoke() {
        MyApplication.getInstance().sharedPrefManager.saveEyeValue(s.toString())
    }
}
