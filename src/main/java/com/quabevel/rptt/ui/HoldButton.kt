/*
 * Draws a button that must be held to act. ACTION_DOWN posts the fire runnable on the main looper
 * to run after holdMs. While the finger stays down, onDraw fills a progress bar from the press
 * time and keeps re-invalidating. If the runnable finds the press still active it marks fired and
 * calls onFire. Releasing earlier cancels the runnable and calls onShort instead. downAt, pressing
 * and fired are shared between touch handling, the runnable and drawing, all on the main thread.
 */
package com.quabevel.rptt.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

/**
 * Hold button: a press fills a progress bar and calls onFire when it is full; releasing before
 * holdMs calls onShort.
 */
class HoldButton(
    ctx: Context,
    var text: String,
    private val holdMs: Long,
    private val fill: Int,
    private val stroke: Int,
    private val progressColor: Int,
    private val textColor: Int,
    private val display: Boolean,
    private val textSp: Float,
    private val onFire: () -> Unit,
    private val onShort: (() -> Unit)? = null   // released before holdMs: counts as a short press
) : View(ctx) {

    /**
     * A main-looper handler runs fire on the same thread that handles touches and draws, so the
     * flags need no locking.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Uses the uptimeMillis clock, the same one Handler.postDelayed schedules by, so drawn
     * progress and fire timing agree.
     */
    private var downAt = 0L
    /**
     * True from ACTION_DOWN until up, cancel, fire or detach; it gates both the progress fill and
     * fire.
     */
    private var pressing = false
    /**
     * Set by fire so the ACTION_UP that follows a completed hold is not reported as a short press.
     */
    private var fired = false

    /**
     * Checks pressing again before acting. Clearing pressing stops the progress animation and
     * makes the later ACTION_UP see a finished hold.
     */
    private val fire = Runnable {
        if (pressing) {
            fired = true
            pressing = false
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            invalidate()
            onFire()
        }
    }

    init {
        minimumHeight = dp(ctx, 44)
        // Taken once from the initial text; assigning text later does not change it.
        contentDescription = text
    }

    /**
     * Width defaults to 96dp when unconstrained. Height is never below 44dp, so an exact 30dp spec
     * still measures 44dp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(dp(context, 96), widthMeasureSpec),
            maxOf(resolveSize(dp(context, 44), heightMeasureSpec), dp(context, 44))
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Moves fall through to return true, so sliding the finger off the view does not cancel
        // the hold.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the gesture mid-hold.
                parent?.requestDisallowInterceptTouchEvent(true)   // so the press is not taken as a scroll
                pressing = true
                fired = false
                downAt = SystemClock.uptimeMillis()
                // Removing before posting ensures a repeated ACTION_DOWN leaves only one pending
                // fire.
                uiHandler.removeCallbacks(fire)
                uiHandler.postDelayed(fire, holdMs)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                uiHandler.removeCallbacks(fire)
                // With holdMs 800, releasing at 300 ms gives short = true. Releasing at 900 ms
                // finds fire already ran (pressing false, fired true), so onShort is skipped.
                val short = pressing && !fired
                pressing = false
                invalidate()
                if (short) onShort?.invoke()
                return true
            }
            // A cancelled gesture neither fires nor counts as a short press.
            MotionEvent.ACTION_CANCEL -> {
                uiHandler.removeCallbacks(fire)
                pressing = false
                invalidate()
                return true
            }
        }
        return true
    }

    /**
     * Drops the pending fire so onFire cannot run for a view that has left the window.
     */
    override fun onDetachedFromWindow() {
        uiHandler.removeCallbacks(fire)
        pressing = false
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val r = dpf(context, 4f)
        val rect = RectF(0f, 0f, w, h)

        // Background
        paint.style = Paint.Style.FILL
        paint.color = fill
        canvas.drawRoundRect(rect, r, r, paint)

        // Progress fill
        if (pressing) {
            // Fraction of the hold elapsed, e.g. 250 ms of 1000 gives 0.25 and fills a quarter of
            // the width. It is clamped because a frame may be drawn after holdMs but before fire
            // runs.
            var p = (SystemClock.uptimeMillis() - downAt).toFloat() / holdMs
            if (p < 0f) p = 0f
            if (p > 1f) p = 1f
            val path = Path().apply { addRoundRect(rect, r, r, Path.Direction.CW) }
            canvas.save()
            // Clipping to the rounded path keeps the square progress rectangle inside the rounded
            // corners.
            canvas.clipPath(path)
            paint.color = progressColor
            canvas.drawRect(0f, 0f, w * p, h, paint)
            canvas.restore()
            // Keep animating until the time is up
            postInvalidateOnAnimation()
        }

        // Outline
        if (stroke != 0) {
            // A stroke colour of 0 means no outline. The rectangle is inset by half the stroke
            // width so the whole line stays inside the view bounds.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dpf(context, 1.5f)
            paint.color = stroke
            canvas.drawRoundRect(
                RectF(paint.strokeWidth / 2, paint.strokeWidth / 2,
                    w - paint.strokeWidth / 2, h - paint.strokeWidth / 2),
                r, r, paint
            )
        }

        // Text
        paint.style = Paint.Style.FILL
        paint.color = textColor
        paint.textAlign = Paint.Align.CENTER
        // textSp is converted from sp to pixels, so the user's font scale applies.
        paint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, textSp, resources.displayMetrics
        )
        paint.typeface = if (display) Theme.displayBold else Typeface.create("sans-serif-medium", Typeface.BOLD)
        paint.letterSpacing = if (display) 0.06f else 0f
        // ascent is negative and descent positive, so subtracting their average from the midline
        // centres the glyphs vertically.
        val baseline = h / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(text, w / 2f, baseline, paint)
        // Restores default spacing on the shared paint.
        paint.letterSpacing = 0f
    }
}
