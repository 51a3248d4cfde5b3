/*
 * Covers the screen with a locked notice while UiState marks the managed device as locked. The
 * views are built once in init and start hidden; each render call only toggles visibility and the
 * message text.
 */
package com.quabevel.rptt.ui

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.quabevel.rptt.UiState

/** Full-screen cover shown while the managed device is locked. */
class LockScreen(private val host: Host) {
    private val ctx = host.activity
    /**
     * Being clickable, the cover takes touches so the views under it don't get them.
     */
    val root = FrameLayout(ctx).apply { setBackgroundColor(Theme.bg); isClickable = true }

    private val message: TextView

    init {
        val box = linear(ctx, true).apply {
            gravity = Gravity.CENTER
            setPadding(ctx.dp(32), ctx.dp(32), ctx.dp(32), ctx.dp(32))
        }
        box.addView(
            tv(ctx, "LOCKED", 44f, Theme.redText, display = true).apply { gravity = Gravity.CENTER },
            lp(MATCH, WRAP),
        )
        message = tv(ctx, "", 18f, Theme.text).apply { gravity = Gravity.CENTER }
        box.addView(message, lp(MATCH, WRAP).m(0, ctx.dp(16), 0, 0))
        box.addView(tv(ctx, "Your organization locked this device. Contact your administrator to unlock it.", 14f, Theme.textMuted)
            .apply { gravity = Gravity.CENTER },
            lp(MATCH, WRAP).m(0, ctx.dp(16), 0, 0))
        root.addView(box, fl(MATCH, MATCH))
        root.visibility = View.GONE
    }

    fun render(s: UiState) {
        // A missing managed section and a null lock flag both count as unlocked.
        val locked = s.managed?.locked == true
        root.setVisible(locked)
        // A null or blank lockMessage falls back to the default text. The text is only updated
        // while locked, so a hidden screen keeps its last message.
        if (locked) message.setIfChanged(s.managed?.lockMessage?.ifBlank { "This radio is locked." } ?: "This radio is locked.")
    }
}
