/*
 * Callbacks only accumulate in the list; after the view's own drawing, draw hands the same canvas
 * to each of them in turn.
 */
package com.ralleren.ivo.ui.riderrecognition.customview

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import java.util.LinkedList

/** A view that leaves its drawing to the callbacks added to it, in the order they were added. */
class OverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val callbacks: MutableList<DrawCallback> = LinkedList()

    /**
     * addCallback and draw share the view's lock, so a callback added during a draw waits and
     * never disturbs the loop.
     */
    @Synchronized
    fun addCallback(callback: DrawCallback) {
        callbacks.add(callback)
    }

    @Synchronized
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        for (callback in callbacks) {
            callback.drawCallback(canvas)
        }
    }

    /** Draws on the overlay's canvas each time the overlay is drawn. */
    interface DrawCallback {
        fun drawCallback(canvas: Canvas?)
    }
}
