/*
 * Builds and refreshes the Work screen: a header holding the title and SOS button, over a
 * scrolling column of tappable rows for answering a roll call, tasks, forms, guard tours and roll
 * call results, followed by an empty-state message. The constructor creates every row hidden and
 * wires its tap action to the host, to TasksActivity or to OpsFlows. render then takes each
 * UiState and decides which rows appear, along with their subtitles, badges and accessibility
 * text. The screen stays blank until render has been called at least once.
 */
package com.quabevel.rptt.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quabevel.rptt.R
import com.quabevel.rptt.TaskUi
import com.quabevel.rptt.TasksActivity
import com.quabevel.rptt.UiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * Top-level "Work" screen: Tasks · Forms · Guard tour · Roll call (answer +
 * results) · SOS.
 *
 * "What do I have to do right now" — and, for supervisors, "what did we
 * check". Everything here is one tap from home. The answer-roll-call row is
 * highlighted; SOS sits in the header next to the title.
 */
class WorkScreen(private val host: Host) {
    private val ctx: Activity = host.activity
    private val root = linear(ctx, true)
    private val opsFlows = OpsFlows(host)
    /**
     * Clock times in subtitles use 24-hour HH:mm in the device's default locale.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // --- Roll call ---
    private val answerRollRow: Row
    private val rollResultsRow: Row
    // --- Tasks ---
    private val tasksRow: Row
    // --- Ops ---
    private val formsRow: Row
    private val tourRow: Row

    /**
     * Shown only when hasWork finds nothing for any row to display.
     */
    private val empty: TextView

    /**
     * Rows are added to the list in the order they are created, and that order is the order on
     * screen. The empty message is added last, so it sits below any rows.
     */
    init {
        root.setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), 0)
        val header = linear(ctx, false).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(
            tv(ctx, "WORK", 38f, Theme.text, bold = true),
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        )
        header.addView(sosButton(host), lp(dp(ctx, 88), dp(ctx, 44)))
        root.addView(header, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 52)))

        val scroll = ScrollView(ctx).apply { isVerticalScrollBarEnabled = false }
        val list = linear(ctx, true).apply { setPadding(0, dp(ctx, 8), 0, dp(ctx, 24)) }
        scroll.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A height of zero with weight 1 lets the scroll area fill whatever space the 52dp header
        // leaves.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // Roll call first, highlighted.
        answerRollRow = row(list, R.drawable.ic_people, "Answer roll call", emphasis = true) {
            // The tap does nothing when there is no roll call or it is already answered. If the
            // service is null, nothing is sent and no error is shown.
            val rc = host.state.rollCall ?: return@row
            if (rc.answered) return@row
            // Only a non-null error from the answer callback is shown, as a toast.
            host.service?.answerRollCall(rc.groupHex) { error -> error?.let(host::toast) }
        }
        tasksRow = row(list, R.drawable.ic_check, "Tasks") {
            ctx.startActivity(Intent(ctx, TasksActivity::class.java))
        }
        formsRow = row(list, R.drawable.ic_work, "Forms") { opsFlows.pickForm() }
        tourRow = row(list, R.drawable.ic_directions, "Guard tour") { opsFlows.guardTour() }
        rollResultsRow = row(list, R.drawable.ic_people, "Roll call") {
            host.flows.rollCallResults()
        }

        empty = tv(
            ctx, EMPTY_TEXT, 15f, Theme.textMuted
        ).apply {
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 24), dp(ctx, 40), dp(ctx, 24), 0)
        }
        empty.visibility = View.GONE
        list.addView(empty, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private class Row(val view: LinearLayout, val title: TextView, val sub: TextView, val badge: TextView)

    /**
     * Builds one card of icon, title and subtitle, badge and chevron, and adds it to col. The card
     * starts GONE, and only show makes it visible.
     */
    private fun row(
        col: LinearLayout,
        iconRes: Int,
        title: String,
        emphasis: Boolean = false,
        onClick: () -> Unit,
    ): Row {
        val r = linear(ctx, false).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 64)
            setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            // Emphasis swaps the fill to the red tint and draws a 2dp amber border instead of the
            // 1dp line border.
            background = ripple(
                shape(
                    ctx,
                    if (emphasis) Theme.redTint else Theme.surface,
                    4f,
                    strokeColor = if (emphasis) Theme.amber else Theme.line,
                    strokeDp = if (emphasis) 2f else 1f
                )
            )
        }
        val iconView = icon(ctx, iconRes, if (emphasis) Theme.amber else Theme.text, 28)
        /**
         * The icons are skipped by accessibility services because show gives the whole row its own
         * spoken description.
         */
        iconView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        r.addView(iconView, lp(dp(ctx, 28), dp(ctx, 28)))
        val texts = linear(ctx, true)
        val titleView = tv(ctx, title, 17f, Theme.text)
        titleView.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        texts.addView(titleView, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val sub = tv(ctx, "", 13f, Theme.textMuted)
        texts.addView(
            sub,
            lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).m(0, dp(ctx, 2), 0, 0)
        )
        r.addView(
            texts,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).m(dp(ctx, 14), 0, dp(ctx, 8), 0)
        )
        val badge = badge(ctx)
        r.addView(
            badge,
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).m(0, 0, dp(ctx, 8), 0)
        )
        val chevronView = icon(ctx, R.drawable.ic_chevron_right, Theme.textMuted, 24)
        chevronView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        r.addView(chevronView, lp(dp(ctx, 24), dp(ctx, 24)))
        r.setOnClickListener { onClick() }
        r.visibility = View.GONE
        col.addView(
            r,
            lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).m(0, 0, 0, dp(ctx, 10))
        )
        return Row(r, titleView, sub, badge)
    }

    /**
     * A hidden row returns early, so its subtitle, badge and description keep their last values
     * until it is shown again. For a visible row, "Tasks" with sub "3 open" and badgeCount 2 gets
     * the description "Tasks, 3 open, 2 need attention".
     */
    private fun show(row: Row, visible: Boolean, sub: String, badgeCount: Int = 0) {
        row.view.setVisible(visible)
        if (!visible) return
        row.sub.setIfChanged(sub)
        row.sub.setVisible(sub.isNotEmpty())
        row.badge.showCount(badgeCount)
        val desc = StringBuilder(row.title.text)
        if (sub.isNotEmpty()) desc.append(", ").append(sub)
        if (badgeCount > 0) desc.append(", ").append(badgeCount).append(" need attention")
        row.view.contentDescription = desc.toString()
    }

    /** Rows only surface when there is something to act on. */
    fun render(s: UiState) {
        // A single timestamp is used for the overdue count, the badge and the tour times, so they
        // all agree within one render.
        val now = System.currentTimeMillis()

        val rc = s.rollCall
        show(
            answerRollRow, rc != null && !rc.answered,
            rc?.let { "From ${it.fromName} · ${it.groupName}" } ?: ""
        )

        val open = s.tasks.count { it.open }
        val news = s.tasks.count { it.isNew }
        val overdue = s.tasks.count { it.overdue(now) }
        // For example, open 3, new 1 and overdue 0 give "3 open · 1 new". With no open tasks the
        // first part becomes "No open tasks".
        val taskSub = buildList {
            add(if (open == 0) "No open tasks" else "$open open")
            if (news > 0) add("$news new")
            if (overdue > 0) add("$overdue overdue")
        }.joinToString(" · ")
        // The row also appears when the user only supervises tasks, but the subtitle and badge
        // count s.tasks alone.
        show(
            tasksRow, s.tasks.isNotEmpty() || s.taskSupervise.isNotEmpty(), taskSub,
            TaskUi.attentionCount(s.tasks, now)
        )

        // An empty form list never reaches the else text because the row is hidden then.
        show(
            formsRow, s.forms.isNotEmpty(),
            when (s.forms.size) {
                1 -> s.forms[0].name
                else -> "${s.forms.size} forms"
            }
        )

        show(tourRow, s.tours.isNotEmpty(), tourLine(s, now))

        val mine = s.myRollCall
        if (mine != null) {
            // For example, 5 answered and 2 missing give "5 of 7 checked in".
            val total = mine.answered.size + mine.missing.size
            show(rollResultsRow, true, "${mine.answered.size} of $total checked in")
        } else show(rollResultsRow, false, "")

        empty.setVisible(!hasWork(s))
    }

    /** "Round in progress, until 14:30" when a round is running, else the next one. */
    private fun tourLine(s: UiState, now: Long): String {
        // running keeps the earliest end among rounds that contain now, with both ends inclusive.
        // upcoming keeps the earliest begin that is still in the future. With rounds of
        // 10:00–11:00 and 10:30–12:00 at 10:45, running is 11:00.
        var running: Long? = null
        var upcoming: Long? = null
        for (t in s.tours) for ((begin, end) in t.rounds) {
            if (now in begin..end) running = min(running ?: end, end)
            if (begin > now) upcoming = min(upcoming ?: begin, begin)
        }
        // A running round takes priority over the next one. Only when neither exists does the line
        // fall back to the single tour's name or the tour count.
        return when {
            running != null -> "Round in progress, until ${timeFormat.format(Date(running))}"
            upcoming != null -> "Next round ${timeFormat.format(Date(upcoming))}"
            s.tours.size == 1 -> s.tours[0].name
            else -> "${s.tours.size} tours"
        }
    }

    fun getRoot(): LinearLayout = root

    companion object {
        const val EMPTY_TEXT =
            "No work assigned. Tasks, forms and guard tours from your organization appear here."

        /**
         * Each condition matches the visibility test of one row in render, so the empty message
         * shows exactly when every row is hidden. Change both together. The expression
         * rollCall?.answered == false is true only for a roll call that exists and is unanswered.
         */
        fun hasWork(s: UiState): Boolean =
            s.tasks.isNotEmpty() || s.taskSupervise.isNotEmpty() || s.forms.isNotEmpty() ||
                s.tours.isNotEmpty() || s.myRollCall != null || s.rollCall?.answered == false
    }
}
