/*
 * Draws a decorative background of three thin stroked circles whose centre sits beyond the right
 * edge, so only their left arcs are visible.
 */
package com.quabevel.rptt.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Three fading concentric rings, centered 20dp past the right edge at 30% height. */
class RingsView(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dpf(context, 1.2f)
        val cx = width + dpf(context, 20f) // +20dp bleed off the right edge
        val cy = height * 0.30f
        val radii = floatArrayOf(110f, 190f, 270f)
        for ((i, rDp) in radii.withIndex()) {
            // Alpha falls 85, 65, 45 from inner to outer ring and replaces the top byte of the
            // theme colour.
            val alpha = 85 - i * 20
            paint.color = (alpha shl 24) or (Theme.lineStrong and 0xFFFFFF)
            canvas.drawCircle(cx, cy, dpf(context, rDp), paint)
        }
    }
}
