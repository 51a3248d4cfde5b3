/*
 * Encodes text with ZXing at medium error correction and a four-module margin, then expands each
 * module into a square block of black or white pixels.
 */
package com.quabevel.rptt.ui

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrCode {
    /** Renders [text] as a QR code scaled by a whole factor to fit [targetPx]; null if encoding fails. */
    fun bitmap(text: String, targetPx: Int): Bitmap? {
        val matrix: BitMatrix = try {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 4,
            )
            // A width and height of 0 return the bare module matrix, so scaling is done by hand
            // below.
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        } catch (e: Exception) {
            return null
        }
        val modules = matrix.width
        // A whole-number scale keeps every module the same size. For example, 29 modules at 300px
        // gives scale 10 and a 290px bitmap, and a target below the module count still gets scale
        // 1.
        val scale = maxOf(1, targetPx / modules)
        val size = modules * scale
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val row = y / scale
            for (x in 0 until size) {
                pixels[y * size + x] = if (matrix.get(x / scale, row)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
