/*
 * Builds the welcome screen as a FrameLayout with the rings drawing behind a scrolling, vertically
 * centered column. Each call to action hands off to host.flows, and the screen keeps no state
 * beyond its views.
 */
package com.quabevel.rptt.ui

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView

/**
 * Welcome screen: the wordmark and big "TALK TO YOUR TEAM. ANYWHERE." headline over
 * [RingsView]. Create a channel, join with a code / QR, or join a company.
 */
class Welcome(private val host: Host) {
    private val ctx: Activity = host.activity

    val root: FrameLayout = FrameLayout(ctx)

    init {
        // It is added before the scroll view, so it draws underneath the content.
        root.addView(RingsView(ctx), fl(MATCH, MATCH))

        // With fillViewport, a short body is stretched to the screen height, so CENTER_VERTICAL
        // can center it. A body taller than the screen scrolls instead.
        val scroll = ScrollView(ctx).apply { isFillViewport = true }
        val body = linear(ctx, vertical = true).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 24), dp(ctx, 24), dp(ctx, 24), dp(ctx, 24))
        }

        // Accent bar above the wordmark, then the headline.
        val accent = View(ctx).apply { setBackgroundColor(Theme.red) }
        body.addView(accent, lp(dp(ctx, 48), dp(ctx, 4)))

        val brand = tv(ctx, "AIR PTT", 30f, Theme.text, bold = true).apply { letterSpacing = 0.2f }
        body.addView(brand, m(lp(WRAP, WRAP), 0, dp(ctx, 12), 0, 0))

        val headline = tv(ctx, "TALK TO YOUR TEAM. ANYWHERE.", 56f, Theme.text, bold = true).apply {
            setLineSpacing(0f, 0.92f)
        }
        // The 40 dp right margin narrows the headline so it wraps into several large lines.
        body.addView(headline, m(lp(MATCH, WRAP), 0, dp(ctx, 36), dp(ctx, 40), 0))

        val sub = tv(ctx,
            "Push-to-talk voice and messages for your group, over the internet or off-grid over Bluetooth.",
            16f, Theme.textMuted).apply { setLineSpacing(0f, 1.1f) }
        body.addView(sub, m(lp(MATCH, WRAP), 0, dp(ctx, 14), dp(ctx, 24), 0))

        // CTAs.
        body.addView(button(ctx, "New channel", BtnStyle.PRIMARY) { host.flows.askCreate() },
            m(lp(MATCH, dp(ctx, 56)), 0, dp(ctx, 32), 0, 0))
        body.addView(button(ctx, "Join with a code or QR", BtnStyle.OUTLINE) { host.flows.askJoin(null) },
            m(lp(MATCH, dp(ctx, 56)), 0, dp(ctx, 12), 0, 0))

        // Work path — "Join my company" is red and underlined; tapping the line starts enrollment.
        val hintStr = "Got a work QR code? Join my company"
        val link = SpannableStringBuilder(hintStr).apply {
            // The phrase must stay an exact substring of hintStr. Otherwise indexOf returns -1,
            // and both spans get an invalid range.
            val s = hintStr.indexOf("Join my company")
            setSpan(ForegroundColorSpan(Theme.redText), s, s + "Join my company".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(UnderlineSpan(), s, s + "Join my company".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The click listener sits on the whole line, not just the colored span, and the 48 dp
        // minimum height gives it a full-size touch target.
        val hint = tv(ctx, link, 15f, Theme.textMuted).apply {
            gravity = Gravity.CENTER
            minHeight = dp(ctx, 48)
            setOnClickListener { host.flows.askEnroll() }
        }
        body.addView(hint, m(lp(MATCH, WRAP), 0, dp(ctx, 10), 0, 0))
        body.addView(tv(ctx, "No account or sign-up needed", 13f, Theme.textMuted).apply {
            gravity = Gravity.CENTER
        }, m(lp(MATCH, WRAP), 0, dp(ctx, 8), 0, 0))

        // The body wraps its height inside the scroll view, and fillViewport stretches it when the
        // content is shorter than the screen.
        scroll.addView(body, MATCH, WRAP)
        root.addView(scroll, fl(MATCH, MATCH))
    }
}
