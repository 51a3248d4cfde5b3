/*
 * Builds a bottom tab strip of equal-width cells, each with a top indicator bar, an icon with a
 * count badge in its top-right corner, and a label. Tabs are addressed by caller ids, not by
 * position: ids maps each position to its id, and every public method finds the position with
 * indexOf before it touches the per-cell lists. A click calls select with notify, which recolors
 * every cell and then reports the id to onSelect.
 */
package com.quabevel.rptt.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** The bottom navigation: one cell per tab with an attention badge; the
 *  selected cell is marked selected so TalkBack reads it. */
class TabBar(
    ctx: Context,
    private val labels: List<String>,
    icons: List<Int>,
    private val ids: List<Int> = labels.indices.toList(),
    private val onSelect: (Int) -> Unit,
) : LinearLayout(ctx) {

    /**
     * These lists are filled in the same order by init, so index i in each one refers to the same
     * tab as ids[i].
     */
    private val cells = ArrayList<View>()
    private val bars = ArrayList<View>()
    private val imgs = ArrayList<ImageView>()
    private val texts = ArrayList<TextView>()
    private val badges = ArrayList<TextView>()
    /**
     * Holds the last count set for each tab and starts at 0, so calling setBadge with 0 before any
     * other count changes nothing.
     */
    private val counts = IntArray(labels.size)
    /**
     * Holds -1 until init's first select call.
     */
    private var current = -1

    init {
        orientation = VERTICAL
        setBackgroundColor(Theme.surface)
        // Top hairline.
        addView(View(ctx).apply { setBackgroundColor(Theme.line) }, LinearLayout.LayoutParams(MATCH, 1))
        val row = LinearLayout(ctx).apply { orientation = HORIZONTAL }
        // The icons and ids lists must have at least as many entries as labels, because both are
        // indexed by the label position.
        for (i in labels.indices) {
            val cell = LinearLayout(ctx).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
            val bar = View(ctx)
            // This 2dp bar sits above the icon, and select paints it red for the selected tab and
            // transparent otherwise.
            cell.addView(bar, LinearLayout.LayoutParams(MATCH, dp(ctx, 2)))
            val iconWrap = FrameLayout(ctx)
            val img = icon(ctx, icons[i], Theme.textMuted, 24)
            iconWrap.addView(img, FrameLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24), Gravity.CENTER))
            val badge = badge(ctx)
            iconWrap.addView(badge, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP))
            cell.addView(iconWrap, m(lp(dp(ctx, 44), dp(ctx, 28)), 0, dp(ctx, 6), 0, 0))
            val tv = tv(ctx, labels[i], 12f, Theme.textMuted).apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                gravity = Gravity.CENTER
            }
            cell.addView(tv, m(lp(WRAP, WRAP), 0, 0, 0, dp(ctx, 8)))
            val id = ids[i]
            // The listener captures the tab's id rather than its index and passes notify = true,
            // so tapping the tab that is already selected still reaches onSelect.
            cell.setOnClickListener { select(id, true) }
            cell.contentDescription = labels[i]
            cells.add(cell); bars.add(bar); imgs.add(img); texts.add(tv); badges.add(badge)
            // Width 0 with weight 1 splits the row equally between the cells.
            row.addView(cell, LinearLayout.LayoutParams(0, dp(ctx, 62), 1f))
        }
        addView(row, LinearLayout.LayoutParams(MATCH, WRAP))
        // This call needs at least one tab, and notify is false so onSelect is not called during
        // construction.
        select(ids[0], false)
    }

    fun select(id: Int, notify: Boolean) {
        // A repeated selection without notify does nothing, while a repeated selection with notify
        // repaints the cells and reports the id again.
        if (id == current && !notify) return
        current = id
        for (i in bars.indices) {
            // An id that is not in ids leaves every cell unselected.
            val sel = ids[i] == id
            bars[i].setBackgroundColor(if (sel) Theme.red else Color.TRANSPARENT)
            imgs[i].setColorFilter(if (sel) Theme.text else Theme.textMuted)
            texts[i].setTextColor(if (sel) Theme.text else Theme.textMuted)
            cells[i].isSelected = sel
        }
        if (notify) onSelect(id)
    }

    fun setTabVisible(id: Int, visible: Boolean) {
        val i = ids.indexOf(id)
        // Ids that are not in ids are ignored.
        if (i >= 0) setVisible(cells[i], visible)
    }

    /** Attention count for a tab: drives its red badge (0 hides it) and the
     *  tab's a11y description. */
    fun setBadge(id: Int, count: Int) {
        val i = ids.indexOf(id)
        // Unknown ids and unchanged counts return early, which skips both the badge update and the
        // description update.
        if (i < 0 || counts[i] == count) return
        counts[i] = count
        showCount(badges[i], count)
        // For example, label "Alerts" with count 3 gives "Alerts, 3 need attention", and count 0
        // restores plain "Alerts".
        cells[i].contentDescription =
            if (count > 0) "${labels[i]}, $count need attention" else labels[i]
    }
}
