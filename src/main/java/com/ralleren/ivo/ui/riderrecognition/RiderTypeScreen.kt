package com.ralleren.ivo.ui.riderrecognition

import androidx.appcompat.app.AppCompatActivity

/**
 * The rider type screen that the add-rider area opens when Rider.verOne is false.
 */
class RiderTypeScreen : AppCompatActivity()
