/*
 * Builds Android views in code: small helpers turn dp into pixels and make GradientDrawable
 * backgrounds wrapped in ripples, and widget factories such as tv, label, button, avatar,
 * inputField and card combine them with Theme colors and fonts. Factories return configured views;
 * callers attach them with lp, lpw, fl and the m margin extension. setIfChanged and setVisible
 * only touch a view when the value really differs, so render code can call them on every update.
 * initials and clock are plain text formatters.
 */
package com.quabevel.rptt.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/** ViewGroup.LayoutParams.MATCH_PARENT / WRAP_CONTENT as short aliases. */
const val MATCH = -1
const val WRAP = -2

/**
 * Rounds to the nearest pixel by adding 0.5 before truncating: at density 2.75, 18dp gives 49.5 +
 * 0.5 = 50 px.
 */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
/**
 * Keeps the fraction for radii and dash lengths, which GradientDrawable takes as floats.
 */
fun Context.dpf(v: Float): Float = v * resources.displayMetrics.density

/** Uppercase with the root locale. */
fun up(s: String): String = s.uppercase(Locale.ROOT)

/** Rounded-rect background with optional stroke. [radiusDp] 0 = sharp. */
fun shape(
    ctx: Context,
    fill: Int,
    radiusDp: Float = 4f,
    strokeColor: Int = Color.TRANSPARENT,
    strokeDp: Float = 0f,
    dashed: Boolean = false,
): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    setColor(fill)
    cornerRadius = ctx.dpf(radiusDp)
    if (strokeDp > 0) {
        // The width is truncated to whole pixels but never below 1, so a 0.3dp stroke at density 1
        // still draws a 1px line.
        val w = ctx.dpf(strokeDp).toInt().coerceAtLeast(1)
        // Dashed strokes use 6dp dashes with 4dp gaps.
        if (dashed) setStroke(w, strokeColor, ctx.dpf(6f), ctx.dpf(4f))
        else setStroke(w, strokeColor)
    }
}

fun oval(ctx: Context, fill: Int, strokeColor: Int = Color.TRANSPARENT, strokeDp: Float = 0f): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(fill)
        if (strokeDp > 0) setStroke(ctx.dpf(strokeDp).toInt().coerceAtLeast(1), strokeColor)
    }

/** Ripple (touch) effect wrapper. */
fun ripple(content: Drawable): Drawable =
    RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), content, null)

fun linear(ctx: Context, vertical: Boolean): LinearLayout = LinearLayout(ctx).apply {
    orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
}

fun lp(w: Int, h: Int) = LinearLayout.LayoutParams(w, h)
/**
 * Width 0 plus a weight makes a horizontal LinearLayout share leftover space by weight; with the
 * default weight of 1, siblings get equal widths.
 */
fun lpw(h: Int = WRAP, weight: Float = 1f) = LinearLayout.LayoutParams(0, h, weight)
/**
 * Returns the same params object, so margins chain inline onto lp or lpw.
 */
fun LinearLayout.LayoutParams.m(l: Int = 0, t: Int = 0, r: Int = 0, b: Int = 0) =
    apply { setMargins(l, t, r, b) }

fun fl(w: Int, h: Int) = FrameLayout.LayoutParams(w, h)

fun tv(
    ctx: Context,
    text: CharSequence,
    sizeSp: Float,
    color: Int = Theme.text,
    display: Boolean = false,
    semi: Boolean = false,
    bold: Boolean = false,
): TextView = TextView(ctx).apply {
    this.text = text
    textSize = sizeSp
    setTextColor(color)
    // Display text switches to Theme's display typefaces and drops font padding; other text keeps
    // the default typeface.
    if (display) {
        typeface = if (semi) Theme.displaySemi else Theme.displayBold
        includeFontPadding = false
    }
}

/** Uppercase caption label. */
fun label(ctx: Context, text: String, color: Int = Theme.textMuted): TextView =
    tv(ctx, up(text), 12f, color).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        letterSpacing = 0.1f
    }

/** Section heading that assistive tech announces as a heading (API 28+). */
fun sectionHeading(ctx: Context, text: String): TextView =
    label(ctx, text).apply {
        if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
    }

/** Update a count badge: hide at zero, cap the display at "99+". */
fun TextView.showCount(count: Int) {
    // For example, 0 hides the badge and keeps its old text, 7 shows "7", and 150 shows "99+".
    setVisible(count > 0)
    if (count > 0) setIfChanged(if (count > 99) "99+" else count.toString())
}

/**
 * Starts GONE with empty text until showCount reveals it; the 18dp minimum keeps one digit square
 * and the 4dp side padding lets "99+" widen it.
 */
fun badge(ctx: Context): TextView = tv(ctx, "", 11f, Color.WHITE).apply {
    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    gravity = Gravity.CENTER
    minWidth = ctx.dp(18)
    minHeight = ctx.dp(18)
    setPadding(ctx.dp(4), 0, ctx.dp(4), 0)
    background = shape(ctx, Theme.red, 2f)
    // Decorative: not exposed to accessibility services.
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    visibility = View.GONE
}

/** setText only when the text actually changes. */
fun TextView.setIfChanged(s: CharSequence) { if (text.toString() != s.toString()) text = s }

/** Set visibility only when it differs. */
fun View.setVisible(v: Boolean) { val want = if (v) View.VISIBLE else View.GONE; if (visibility != want) visibility = want }

/** Theme-tinted line icon. */
fun icon(ctx: Context, res: Int, tint: Int, sizeDp: Int): ImageView = ImageView(ctx).apply {
    setImageResource(res)
    setColorFilter(tint)
    scaleType = ImageView.ScaleType.FIT_CENTER
    layoutParams = lp(ctx.dp(sizeDp), ctx.dp(sizeDp))
}

/** Circular icon button with ripple. */
fun roundIconButton(
    ctx: Context, res: Int, sizeDp: Int = 48, fill: Int = Theme.surfaceRaised,
    tint: Int = Theme.text, desc: String? = null, onClick: () -> Unit,
): ImageView = ImageView(ctx).apply {
    setImageResource(res)
    contentDescription = desc
    setColorFilter(tint)
    scaleType = ImageView.ScaleType.CENTER_INSIDE
    // Padding is a quarter of the size plus 2dp per side: at the default 48dp that is 14dp,
    // leaving 20dp for the image.
    val pad = ctx.dp(sizeDp / 4 + 2)
    setPadding(pad, pad, pad, pad)
    background = ripple(oval(ctx, fill))
    setOnClickListener { onClick() }
    layoutParams = lp(ctx.dp(sizeDp), ctx.dp(sizeDp))
}

fun button(ctx: Context, text: String, style: BtnStyle, onClick: () -> Unit): TextView =
    TextView(ctx).apply {
        this.text = text
        textSize = 16f
        gravity = Gravity.CENTER
        minHeight = ctx.dp(48)         // 48dp touch-target floor
        setPadding(ctx.dp(16), ctx.dp(8), ctx.dp(16), ctx.dp(8))
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        // PRIMARY is Theme.red with white text, OUTLINE is a 1.5dp Theme.lineStrong border on a
        // transparent fill, and TEXT has no visible box; all three keep the ripple for touch
        // feedback.
        when (style) {
            BtnStyle.PRIMARY -> {
                setTextColor(Color.WHITE)
                background = ripple(shape(ctx, Theme.red))
            }
            BtnStyle.OUTLINE -> {
                setTextColor(Theme.text)
                background = ripple(shape(ctx, Color.TRANSPARENT, 4f, Theme.lineStrong, 1.5f))
            }
            BtnStyle.TEXT -> {
                setTextColor(Theme.textMuted)
                background = ripple(shape(ctx, Color.TRANSPARENT))
            }
        }
        setOnClickListener { onClick() }
    }

/** Up to two uppercase initials of [name], or "?" when it has none. */
fun initials(name: String): String {
    // Trimming, splitting on whitespace runs and dropping blanks turns "  Ana   Pop " into [Ana,
    // Pop]; a blank name gives an empty list.
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (parts.isEmpty()) return "?"
    // Index by code point, never by UTF-16 char: name.take(1) or
    // last().toString() can leave a lone surrogate half of a 4-byte character.
    fun cp(s: String) = String(Character.toChars(s.codePointAt(0)))
    // With one word, the result is its first code point plus the next one, so "maria" gives
    // "MA" and a one-letter name gives just that letter.
    if (parts.size == 1) {
        val only = parts[0]
        val next = only.offsetByCodePoints(0, 1)
        val second = if (only.length > next) cp(only.substring(next)) else ""
        return up(cp(parts[0]) + second)
    }
    // With several words only the first and last count, so "Ana Maria Pop" gives "AP".
    return up(cp(parts.first()) + cp(parts.last()))
}

/** Avatar circle with the initials of [name]. */
fun avatar(ctx: Context, name: String, sizeDp: Int, fill: Int = Theme.surfaceRaised, fg: Int = Theme.text): TextView =
    tv(ctx, initials(name), sizeDp * 0.38f, fg, display = true).apply {
        gravity = Gravity.CENTER
        background = oval(ctx, fill)
        layoutParams = lp(ctx.dp(sizeDp), ctx.dp(sizeDp))
    }

fun inputField(ctx: Context, hint: String, multiline: Boolean = false): EditText =
    EditText(ctx).apply {
        this.hint = hint
        setHintTextColor(Theme.lineStrong)
        setTextColor(Theme.text)
        textSize = 16f
        background = shape(ctx, Theme.surfaceRaised, 4f, Theme.line, 1f)
        setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
        // Both variants capitalize sentence starts; only the multiline one adds the multi-line
        // flag.
        inputType = if (multiline)
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }

fun card(ctx: Context, padDp: Int = 14): LinearLayout = linear(ctx, true).apply {
    background = shape(ctx, Theme.surface, 4f, Theme.line, 1f)
    setPadding(ctx.dp(padDp), ctx.dp(padDp), ctx.dp(padDp), ctx.dp(padDp))
}

/** Format milliseconds as M:SS. */
fun clock(ms: Long): String {
    // Whole seconds are truncated and negatives clamp to 0, so 125999 ms shows "2:05" and -500
    // shows "0:00". Minutes are not capped, so an hour shows "60:00".
    val s = (ms / 1000).coerceAtLeast(0)
    // Locale.US keeps ASCII digits whatever the device locale is.
    return "%d:%02d".format(Locale.US, s / 60, s % 60)
}
