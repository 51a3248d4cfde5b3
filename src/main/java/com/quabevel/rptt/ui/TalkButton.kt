/*
 * Draws a round push-to-talk disc whose colors, icon and text follow state, tapMode and
 * elapsedText, and turns touches on that disc into onDown and onUp calls. The touch handler
 * records an active press in touching, and onDraw reads touching and hwPressed to shrink the disc
 * while it is pressed. The property setters invalidate on change, so every change repaints, and
 * describe keeps contentDescription in step with state and tapMode. The view always sizes itself
 * to a fixed square of 208dp, or 132dp when compact, and every drawing offset and text size scales
 * from the larger size by the factor k.
 */
package com.quabevel.rptt.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.quabevel.rptt.R

/**
 * The central PTT control. Its face follows [state]; [onDown] fires when a
 * touch lands on the disc and [onUp] when it ends, with `true` when the touch
 * was cancelled or the view was detached mid-press.
 */
class TalkButton(ctx: Context, private val compact: Boolean = false) : View(ctx) {

    /**
     * Every draw step shares this Paint and sets the style, color, size and typeface it needs,
     * because values left by the previous step or frame would otherwise carry over.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The icons are loaded on the first draw outside ON_AIR and then kept.
     */
    private var micIcon: Drawable? = null
    private var speakerIcon: Drawable? = null

    var onDown: (() -> Unit)? = null
    var onUp: ((cancelled: Boolean) -> Unit)? = null

    /**
     * Changing the state repaints the view and refreshes contentDescription, while assigning the
     * same value does nothing.
     */
    var state: TalkState = TalkState.READY
        set(v) { if (field != v) { field = v; invalidate(); describe() } }

    /** Tap mode: the hints say "Tap to talk" / "Tap to stop" instead of
     *  "Hold to talk" / "Release to stop". */
    var tapMode: Boolean = false
        set(v) { if (field != v) { field = v; invalidate(); describe() } }

    /**
     * This text is drawn only in ON_AIR, and a change repaints the view without touching
     * contentDescription.
     */
    var elapsedText: String = ""
        set(v) { if (field != v) { field = v; invalidate() } }

    /** Visual pressed state for a hardware PTT button. */
    var hwPressed: Boolean = false
        set(v) { if (field != v) { field = v; invalidate() } }

    /**
     * This flag is true from an accepted ACTION_DOWN until ACTION_UP, ACTION_CANCEL or detach, and
     * it guards onUp so that onUp fires only for presses that fired onDown.
     */
    private var touching = false

    init {
        // Shadow layers are drawn in a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        describe()
    }

    /** The current state in words, for accessibility. */
    private fun describe() {
        contentDescription = when (state) {
            TalkState.READY -> if (tapMode) "Tap to talk" else "Hold to talk"
            TalkState.LISTENING -> "Listening"
            TalkState.ON_AIR -> if (tapMode) "On air, tap to stop" else "On air, release to stop"
            TalkState.DISABLED -> "Talk button, join a channel first"
        }
    }

    private fun sizePx() = dp(context, if (compact) 132 else 208)

    /**
     * A compact disc fills the measured width minus 3dp, so a 132dp view gives 63dp, while the
     * full size uses a fixed 88dp inside its 208dp box.
     */
    private fun discRadius() = if (compact) width / 2f - dpf(context, 3f) else dpf(context, 88f)

    /**
     * The parent's constraints are ignored, so the view is always sizePx square.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val s = sizePx()
        setMeasuredDimension(s, s)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Round hit target: only grab touches on the disc plus a small margin.
                val dx = e.x - width / 2f
                val dy = e.y - height / 2f
                // The hit radius is the disc plus 14dp, which is 102dp on the full view and 77dp
                // when compact, so touches in the compact corners more than 77dp from the center
                // are rejected. Returning false means the rest of that gesture is not delivered to
                // this view.
                val r = discRadius() + dpf(context, 14f)
                if (dx * dx + dy * dy > r * r) return false
                // A disabled button still consumes the gesture but leaves touching false, so
                // neither callback fires.
                if (state == TalkState.DISABLED) return true
                // Stops a scrolling parent from intercepting the gesture and cancelling the press.
                parent?.requestDisallowInterceptTouchEvent(true)
                touching = true
                invalidate()
                onDown?.invoke()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (touching) {
                    touching = false
                    invalidate()
                    onUp?.invoke(e.actionMasked == MotionEvent.ACTION_CANCEL)
                }
                return true
            }
        }
        // Moves and other actions are consumed only while a press is active.
        return touching
    }

    override fun onDetachedFromWindow() {
        // Detached mid-press: end the press like a cancel.
        if (touching) { touching = false; onUp?.invoke(true) }
        super.onDetachedFromWindow()
    }

    private fun sp(v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)

    private fun drawIcon(canvas: Canvas, d: Drawable?, tint: Int, cx: Float, cy: Float, size: Float) {
        val icon = d ?: return
        icon.setTint(tint)
        // The bounds form a square whose side is twice the truncated half-size, centered on (cx,
        // cy), and a null drawable draws nothing.
        val h = (size / 2).toInt()
        icon.setBounds((cx - h).toInt(), (cy - h).toInt(), (cx + h).toInt(), (cy + h).toInt())
        icon.draw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val base = discRadius()
        // k is 1 on the full view, and the compact view gives 63/88, about 0.72, which is applied
        // to every text size and offset.
        val k = base / dpf(context, 88f) // scale vs the 208dp reference
        // A touch or a hardware press shrinks the disc by 3.5%, for example from 88dp to about
        // 84.9dp.
        val r = if (touching || hwPressed) base * 0.965f else base

        val fillColor: Int
        val strokeColor: Int
        val labelColor: Int
        val strokeW: Float
        when (state) {
            TalkState.READY -> {
                fillColor = Theme.surfaceRaised; strokeColor = Theme.lineStrong
                labelColor = Theme.text; strokeW = 3f
            }
            TalkState.LISTENING -> {
                fillColor = Theme.rxTint; strokeColor = Theme.rx
                labelColor = Theme.rx; strokeW = 4f
            }
            TalkState.ON_AIR -> {
                fillColor = Theme.red; strokeColor = 0xFFFF5252.toInt()
                labelColor = Color.WHITE; strokeW = 3f
            }
            TalkState.DISABLED -> {
                fillColor = Theme.surface; strokeColor = Theme.line
                labelColor = Theme.textMuted; strokeW = 3f
            }
        }

        if (!compact) {
            // Halo rings behind the disc (the big talk panel only).
            val arcColor = when (state) {
                // Keeps the color's RGB and replaces its alpha, which makes the ring translucent.
                TalkState.LISTENING -> (Theme.rx and 0x00FFFFFF) or 0x55000000
                TalkState.ON_AIR -> (Theme.red and 0x00FFFFFF) or 0x66000000
                else -> Theme.line
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dpf(context, 1.5f)
            paint.color = arcColor
            canvas.drawCircle(cx, cy, base + dpf(context, 12f), paint)
            // The outer ring reuses the inner ring's color with alpha 0x33, so it is fainter, and
            // in READY and DISABLED it starts from the opaque line color.
            paint.color = (paint.color and 0x00FFFFFF) or 0x33000000
            canvas.drawCircle(cx, cy, base + dpf(context, 23f), paint)
        }

        // The disc: solid fill with a drop shadow, then a crisp stroke.
        paint.style = Paint.Style.FILL
        paint.color = fillColor
        paint.setShadowLayer(dpf(context, 14f), 0f, dpf(context, 6f), 0x88000000.toInt())
        canvas.drawCircle(cx, cy, r, paint)
        // The shadow is cleared so the stroke and the text drawn next carry no shadow.
        paint.clearShadowLayer()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dpf(context, strokeW)
        paint.color = strokeColor
        // A stroke is centered on its path, so pulling the radius in by half the stroke width
        // keeps the stroke's outer edge on the disc's edge.
        canvas.drawCircle(cx, cy, r - paint.strokeWidth / 2, paint)

        // Face content (all on-canvas: crisp at any size).
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.color = labelColor
        // The typeface is reset every frame because the ON_AIR branch and the LISTENING hint
        // switch it.
        paint.typeface = Theme.displayBold

        if (state == TalkState.ON_AIR) {
            // Elapsed stopwatch + "Release to stop".
            paint.textSize = sp(46f * k)
            // Offsets are in dp scaled by k, so the elapsed-time baseline sits 4dp times k below
            // the center.
            canvas.drawText(elapsedText, cx, cy + k * 4f * dpf(context, 1f), paint)
            paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            paint.textSize = sp(13f * k)
            canvas.drawText(if (tapMode) "Tap to stop" else "Release to stop", cx, cy + k * 36f * dpf(context, 1f), paint)
        } else {
            // mutate gives these drawables their own state, so the setTint calls here do not
            // recolor other uses of the same resources.
            if (micIcon == null) micIcon = context.getDrawable(R.drawable.ic_mic)?.mutate()
            if (speakerIcon == null) speakerIcon = context.getDrawable(R.drawable.ic_speaker)?.mutate()
            val unit = dpf(context, 1f) * k
            // This is true only in LISTENING, which selects the speaker icon, raises the icon to
            // 30 units above the center and adds the "Wait to talk" hint.
            val listening = state == TalkState.LISTENING
            val iconSize = unit * 40f
            val iconY = cy - (if (listening) 30f else 24f) * unit
            drawIcon(canvas, if (listening) speakerIcon else micIcon, labelColor, cx, iconY, iconSize)
            val line1 = when (state) {
                TalkState.LISTENING -> "LISTENING"
                else -> if (tapMode) "TAP TO TALK" else "HOLD TO TALK"
            }
            // Letter spacing applies only to the first line and is reset afterwards, so later text
            // and the next frame are not spaced.
            paint.letterSpacing = 0.05f
            paint.textSize = sp(22f * k)
            canvas.drawText(line1, cx, cy + (if (listening) 18f else 28f) * unit, paint)
            paint.letterSpacing = 0f
            if (listening) {
                paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                paint.textSize = sp(13f * k)
                paint.color = Theme.textMuted
                // This baseline sits 40 units below the center, the same distance as the icon
                // size.
                canvas.drawText("Wait to talk", cx, cy + iconSize, paint)
            }
        }
    }
}
