/*
 * Stores the opposite of the button's current checked state, as the text "true" or "false", in the
 * disableFacesDataSync preference.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.widget.CompoundButton

import com.ralleren.ivo.MyApplication

object DisableFacesSyncListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        MyApplication.getInstance().sharedPrefManager.disableFacesDataSync = (! buttonView?.isChecked!!).toString()
    }
}
