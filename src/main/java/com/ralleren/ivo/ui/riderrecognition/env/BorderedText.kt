/*
 * Sets up two paints of one text size: a white fill for the glyphs and a black fill-and-stroke
 * whose stroke widens each glyph into an outline. setTypeface changes both together so the two
 * shapes match.
 */
package com.ralleren.ivo.ui.riderrecognition.env

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/** Text paints for labels drawn white on a black outline, so they stay readable on any frame. */
class BorderedText(textSize: Float) {

    private val interiorPaint: Paint = Paint()
    private val exteriorPaint: Paint = Paint()

    init {
        interiorPaint.textSize = textSize
        interiorPaint.color = Color.WHITE
        interiorPaint.style = Paint.Style.FILL
        interiorPaint.isAntiAlias = false
        interiorPaint.alpha = 255

        exteriorPaint.textSize = textSize
        exteriorPaint.color = Color.BLACK
        exteriorPaint.style = Paint.Style.FILL_AND_STROKE
        // The outline grows with the text: 24 px text gets a 3 px stroke.
        exteriorPaint.strokeWidth = textSize / 8
        exteriorPaint.isAntiAlias = false
        exteriorPaint.alpha = 255
    }

    fun setTypeface(typeface: Typeface) {
        interiorPaint.typeface = typeface
        exteriorPaint.typeface = typeface
    }
}
