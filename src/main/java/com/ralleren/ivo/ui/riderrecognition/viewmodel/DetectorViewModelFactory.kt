/*
 * Creates DetectorViewModel instances, giving each the stored context and a new MainRepository
 * built over the supplied ApiHelper.
 */
package com.ralleren.ivo.ui.riderrecognition.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralleren.ivo.data.api.ApiHelper
import com.ralleren.ivo.data.repository.MainRepository

class DetectorViewModelFactory(private val context: Context, private val apiHelper: ApiHelper) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(DetectorViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return DetectorViewModel(context, MainRepository(apiHelper)) as T
        }
        // Any requested class that DetectorViewModel cannot be assigned to ends here with an
        // exception.
        throw IllegalArgumentException("Unknown ViewModel class")
    }

}
