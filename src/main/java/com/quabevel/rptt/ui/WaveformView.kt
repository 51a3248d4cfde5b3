/*
 * Draws a fixed strip of rounded bars, one per byte of the array, each centered vertically and
 * horizontally in an equal-width slot.
 */
package com.quabevel.rptt.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * A row of vertical bars — the waveform preview. Each bar's height is its sample's
 * amplitude, clamped to 8..100 percent of the view height; the color tints all bars.
 */
class WaveformView(ctx: Context, private val bars: ByteArray, private var color: Int) : View(ctx) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setColor(c: Int) {
        if (c != color) { color = c; invalidate() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored, and the view always asks for 96 by 24 dp whatever the
        // parent offers.
        setMeasuredDimension(dp(context, 96), dp(context, 24))
    }

    override fun onDraw(canvas: Canvas) {
        if (bars.isEmpty()) return
        paint.color = color
        val h = height.toFloat()
        val slot = width.toFloat() / bars.size
        // For example, 96 px across 16 bars gives 6 px slots and 3.3 px bars, which leaves a gap
        // on each side.
        val barW = (slot * 0.55f).coerceAtLeast(dpf(context, 1.5f))
        for (i in bars.indices) {
            // Masking with 0xFF reads the byte unsigned, so -56 becomes 200 and clamps to 100,
            // while 0 clamps to 8.
            val amp = (bars[i].toInt() and 0xFF).coerceIn(8, 100)
            // The 3 dp floor keeps quiet bars visible on short views.
            val barH = (amp / 100f * h).coerceAtLeast(dpf(context, 3f))
            val left = i * slot + (slot - barW) / 2f
            val rect = RectF(left, (h - barH) / 2f, left + barW, (h + barH) / 2f)
            canvas.drawRoundRect(rect, barW / 2f, barW / 2f, paint)
        }
    }
}
