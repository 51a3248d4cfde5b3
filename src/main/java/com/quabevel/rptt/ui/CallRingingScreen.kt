/*
 * Shows a full-screen overlay for a ringing private call with Answer and Decline buttons. render()
 * is called with each UiState: while the call is ringing it records the call's groupHex and peer
 * name and shows the layer, otherwise it clears groupHex and hides it. The buttons act on the
 * groupHex stored by the latest render, and pass it to the service to answer or end the call. If
 * no call is ringing or no service is bound, taps do nothing.
 */
package com.quabevel.rptt.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quabevel.rptt.UiState

/** Incoming call overlay: answer / decline a private call. */
class CallRingingScreen(private val host: Host) {
    val root: LinearLayout
    private val who: TextView
    /**
     * Holds a value only while a ringing call is shown, so the buttons have no effect after the
     * overlay hides.
     */
    private var groupHex: String? = null
    private val ctx = host.activity

    init {
        root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Theme.bg)
            visibility = View.GONE
            // Being clickable makes the overlay consume taps so the screen beneath cannot be used
            // while it shows.
            isClickable = true   // swallows touches, blocks the screen underneath
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // This weighted spacer and the one below split the free height equally, centring the
        // caller text and pushing the buttons toward the bottom.
        root.addView(View(ctx), LinearLayout.LayoutParams(MATCH, 0, 1f))
        root.addView(label(ctx, "Private call").apply { gravity = Gravity.CENTER },
            lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        who = tv(ctx, "", 48f, Theme.text, bold = true).apply {
            gravity = Gravity.CENTER
            maxLines = 2
            setPadding(dp(ctx, 20), dp(ctx, 8), dp(ctx, 20), 0)
        }
        root.addView(who, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(tv(ctx, "is calling you", 16f, Theme.textMuted).apply {
            gravity = Gravity.CENTER
        }, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).m(0, dp(ctx, 6), 0, 0))
        root.addView(View(ctx), LinearLayout.LayoutParams(MATCH, 0, 1f))
        root.addView(button(ctx, "Answer", BtnStyle.PRIMARY) {
            // host.service is nullable; when no service is available the tap is ignored.
            groupHex?.let { host.service?.answerCall(it) }
        }, lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 60))
            .m(dp(ctx, 20), 0, dp(ctx, 20), dp(ctx, 10)))
        root.addView(button(ctx, "Decline", BtnStyle.OUTLINE) {
            groupHex?.let { host.service?.endCall(it) }
        }, lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 56))
            .m(dp(ctx, 20), 0, dp(ctx, 20), dp(ctx, 24)))
    }

    /**
     * Lets callers ask whether the overlay currently covers the screen.
     */
    fun visible() = root.visibility == View.VISIBLE

    fun render(s: UiState) {
        val c = s.call
        // Shown only while ringing
        if (c != null && c.ringing) {
            groupHex = c.groupHex
            who.setIfChanged(c.peerName)
            root.setVisible(true)
        } else {
            groupHex = null
            root.setVisible(false)
        }
    }
}
