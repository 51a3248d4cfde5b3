/*
 * Builds a single-choice strip where each option is an equal-width TextView and one stored index
 * decides the highlighted cell. A click stores the index, restyles all cells, then calls onSelect.
 * Calling setSelected from code restyles without calling onSelect.
 */
package com.quabevel.rptt.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** A bordered strip with equal segments; selection fills solid red. */
class Segmented(
    ctx: Context,
    options: List<String>,
    private val onSelect: (Int) -> Unit,
) : LinearLayout(ctx) {

    /**
     * Starts at 0, so the first option is highlighted before any click. An out-of-range value
     * highlights no cell.
     */
    private var selected = 0
    private val cells = ArrayList<TextView>()

    init {
        orientation = HORIZONTAL
        background = shape(ctx, Theme.surface, 4f, Theme.line, 1f)
        val pad = dp(ctx, 3)
        setPadding(pad, pad, pad, pad)
        options.forEachIndexed { i, label ->
            val cell = TextView(ctx).apply {
                text = label
                gravity = Gravity.CENTER
                minHeight = dp(ctx, 44) // 44dp touch target
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setOnClickListener { this@Segmented.setSelected(i); onSelect(i) }
            }
            cells.add(cell)
            // Zero width with weight 1 splits the strip evenly whatever the label lengths.
            addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        style()
    }

    fun setSelected(v: Int) {
        selected = v
        style()
    }

    private fun style() {
        cells.forEachIndexed { i, tv ->
            if (i == selected) {
                tv.setTextColor(Color.WHITE)
                tv.background = shape(context, Theme.red)
            } else {
                tv.setTextColor(Theme.textMuted)
                tv.background = ripple(shape(context, Color.TRANSPARENT)) // transparent, themed ripple
            }
        }
    }

    fun getSelected(): Int = selected
}
