/*
 * Turns camera preview bytes into ARGB pixels and builds the matrix that maps a frame onto another
 * size. Both converters walk the output row by row and find each pixel's luma and the chroma pair
 * shared by its 2x2 block. They pass the three values to yuvToArgb, which does the arithmetic in
 * integers. Output arrays must hold at least width * height ints.
 */
package com.ralleren.ivo.ui.riderrecognition.env

import android.graphics.Matrix

/** Image helpers for the camera frames: YUV to ARGB conversion and frame transforms. */
object ImageUtils {

    // Upper bound of a fixed-point colour channel (2^18 - 1); shifted right by 10 it gives 255.
    private const val MAX_CHANNEL_VALUE = 262143

    /**
     * Converts one pixel from YUV (BT.601, Y in 16..235, U and V centred on 128) to ARGB with an
     * opaque alpha. The channels are worked out in fixed point with 10 fractional bits.
     */
    private fun yuvToArgb(yValue: Int, uValue: Int, vValue: Int): Int {
        // Worked: Y 235 with U = V = 128 gives y = 219 * 1192 = 261048, so every channel is 261048
        // shr 10 = 254; Y of 16 or below gives 0, black.
        val y = Math.max(yValue - 16, 0) * 1192
        val u = uValue - 128
        val v = vValue - 128

        var r = y + 1634 * v
        var g = y - 833 * v - 400 * u
        var b = y + 2066 * u

        // Clamping before the shift keeps each channel in 0..255, so it cannot spill into the next
        // byte or turn negative.
        r = Math.min(Math.max(r, 0), MAX_CHANNEL_VALUE)
        g = Math.min(Math.max(g, 0), MAX_CHANNEL_VALUE)
        b = Math.min(Math.max(b, 0), MAX_CHANNEL_VALUE)

        // -0x1000000 is 0xFF000000 written as a signed Int.
        return -0x1000000 or ((r shr 10) shl 16) or ((g shr 10) shl 8) or (b shr 10)
    }

    /**
     * Converts an NV21 frame (the legacy camera's preview format: a full Y plane followed by
     * interleaved V and U samples, one pair for each 2x2 block) into ARGB pixels.
     */
    fun convertYUV420SPToARGB8888(input: ByteArray, width: Int, height: Int, output: IntArray) {
        val frameSize = width * height
        var index = 0
        for (row in 0 until height) {
            // One chroma row serves two image rows: rows 2 and 3 both read from frameSize + width.
            val uvRowStart = frameSize + (row shr 1) * width
            for (col in 0 until width) {
                // Clearing the low bit picks the block's pair: col 5 gives offset 4, with V at
                // uvIndex and U at uvIndex + 1. The input must hold width * height * 3 / 2 bytes.
                val uvIndex = uvRowStart + (col and 1.inv())
                val y = input[index].toInt() and 0xff
                val v = input[uvIndex].toInt() and 0xff
                val u = input[uvIndex + 1].toInt() and 0xff
                output[index] = yuvToArgb(y, u, v)
                index++
            }
        }
    }

    /**
     * Converts a YUV_420_888 frame given as three planes with their strides (as an ImageReader
     * hands them out) into ARGB pixels.
     */
    fun convertYUV420ToARGB8888(
        yData: ByteArray,
        uData: ByteArray,
        vData: ByteArray,
        width: Int,
        height: Int,
        yRowStride: Int,
        uvRowStride: Int,
        uvPixelStride: Int,
        out: IntArray
    ) {
        var index = 0
        for (row in 0 until height) {
            val yRowStart = yRowStride * row
            val uvRowStart = uvRowStride * (row shr 1)
            for (col in 0 until width) {
                // Example: uvRowStride 640, uvPixelStride 2, row 5, col 7 give 640 * 2 + 3 * 2 =
                // 1286, the same offset in the U and V planes; luma is read with a pixel stride of
                // 1.
                val uvOffset = uvRowStart + (col shr 1) * uvPixelStride
                out[index++] = yuvToArgb(
                    yData[yRowStart + col].toInt() and 0xff,
                    uData[uvOffset].toInt() and 0xff,
                    vData[uvOffset].toInt() and 0xff
                )
            }
        }
    }

    /**
     * Builds a matrix that maps a srcWidth x srcHeight frame onto a dstWidth x dstHeight target:
     * the frame centre is moved to the origin, rotated by applyRotation degrees (a multiple of
     * 90), scaled to the target size and moved to the target centre. With maintainAspectRatio
     * one scale is used for both axes, large enough to fill the target.
     */
    fun getTransformationMatrix(
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int,
        applyRotation: Int,
        maintainAspectRatio: Boolean
    ): Matrix {
        val matrix = Matrix()

        matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f)
        matrix.postRotate(applyRotation.toFloat())

        // A quarter turn swaps the frame's width and height.
        val quarterTurn = Math.floorMod(applyRotation, 180) == 90
        // floorMod handles negative turns too: -90 and 270 both give 90, so they swap the sides,
        // and 180 gives 0.
        val rotatedWidth = if (quarterTurn) srcHeight else srcWidth
        val rotatedHeight = if (quarterTurn) srcWidth else srcHeight

        val scaleX = dstWidth / rotatedWidth.toFloat()
        val scaleY = dstHeight / rotatedHeight.toFloat()
        if (maintainAspectRatio) {
            // Example: 640x480 turned 90 onto 300x300 gives scaleX 300/480 = 0.625 and scaleY
            // 300/640 ≈ 0.469. The larger one makes the frame 300 wide and 400 tall, so its top
            // and bottom fall outside the target.
            val scale = Math.max(scaleX, scaleY)
            matrix.postScale(scale, scale)
        } else {
            matrix.postScale(scaleX, scaleY)
        }

        matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f)
        return matrix
    }
}
