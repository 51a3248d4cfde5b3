/*
 * Draws an on/off switch as a pill-shaped track with a round thumb, painted entirely from the
 * `checked` flag. The view has no click handling of its own, so its owner sets `checked`, and each
 * change triggers a redraw.
 */
package com.quabevel.rptt.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

// ─── Toggle switch ────────────────────────────────────────────────────────

class ToggleSwitch(ctx: Context) : View(ctx) {
    var checked = false
        set(v) { if (field != v) { field = v; invalidate() } }
    var enabledLook = true
        set(v) { field = v; alpha = if (v) 1f else 0.4f }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the parent's measure specs and always asks for 52 by 32 dp.
        setMeasuredDimension(dp(context, 52), dp(context, 32))
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val trackH = dpf(context, 24f)
        // The track is inset 2 dp on each side and centred vertically, so in a 52 dp view it spans
        // 48 dp.
        val track = RectF(dpf(context, 2f), (h - trackH) / 2f, w - dpf(context, 2f), (h + trackH) / 2f)
        paint.style = Paint.Style.FILL
        paint.color = if (checked) Theme.red else Theme.surfaceRaised
        canvas.drawRoundRect(track, trackH / 2f, trackH / 2f, paint)
        if (!checked) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dpf(context, 1.5f)
            paint.color = Theme.lineStrong
            canvas.drawRoundRect(track, trackH / 2f, trackH / 2f, paint)
        }
        paint.style = Paint.Style.FILL
        paint.color = if (checked) Color.WHITE else Theme.textMuted
        val r = dpf(context, 9f)
        // The thumb's centre sits 12 dp in from the track's end, which is 14 dp or 38 dp from the
        // left edge of a 52 dp view.
        val cx = if (checked) track.right - dpf(context, 12f) else track.left + dpf(context, 12f)
        canvas.drawCircle(cx, h / 2f, r, paint)
    }
}
