/*
 * Shows the lone-worker prompt over everything while UiState has a safety alert: why it came (a
 * fall, a tilt, no movement, or a check-in that is due), the seconds left before the core sends
 * an SOS by itself, and "I'm OK", which answers it through the service. The countdown is worked
 * out on each render, so it advances as often as the host renders.
 */
package com.quabevel.rptt.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quabevel.rptt.UiState
import uniffi.ptt_ffi.FfiSafetyReason

class SafetyAlertScreen(private val host: Host) {
    private val ctx = host.activity
    val root = linear(ctx, vertical = true).apply {
        setBackgroundColor(Theme.redTint)
        gravity = Gravity.CENTER_HORIZONTAL
        visibility = View.GONE
        isClickable = true
    }
    private val why: TextView = tv(ctx, "", 40f, Theme.text, display = true).apply { gravity = Gravity.CENTER }
    private val countdown: TextView = tv(ctx, "", 18f, Theme.redText).apply { gravity = Gravity.CENTER }

    init {
        root.addView(View(ctx), LinearLayout.LayoutParams(MATCH, 0, 1f))
        root.addView(label(ctx, "Are you OK?").apply { gravity = Gravity.CENTER }, lp(MATCH, WRAP))
        root.addView(why, m(lp(MATCH, WRAP), dp(ctx, 20), dp(ctx, 8), dp(ctx, 20), 0))
        root.addView(countdown, m(lp(MATCH, WRAP), dp(ctx, 20), dp(ctx, 12), dp(ctx, 20), 0))
        root.addView(View(ctx), LinearLayout.LayoutParams(MATCH, 0, 1f))
        root.addView(button(ctx, "I'm OK", BtnStyle.PRIMARY) { host.service?.safetyAnswerOk() },
            m(lp(MATCH, dp(ctx, 64)), dp(ctx, 20), 0, dp(ctx, 20), dp(ctx, 28)))
    }

    fun visible() = root.visibility == View.VISIBLE

    fun render(s: UiState) {
        val a = s.safetyAlert
        root.setVisible(a != null)
        if (a == null) return
        why.setIfChanged(when (a.reason) {
            FfiSafetyReason.MAN_DOWN -> "FALL DETECTED"
            FfiSafetyReason.TILT -> "PHONE TILTED"
            FfiSafetyReason.NO_MOTION -> "NO MOVEMENT"
            FfiSafetyReason.MISSED_CHECK_IN, null -> "TIME TO CHECK IN"
        })
        val left = ((a.deadlineMs - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
        countdown.setIfChanged(if (a.reason != null) "SOS goes out in $left s" else "Answer within $left s")
    }
}
