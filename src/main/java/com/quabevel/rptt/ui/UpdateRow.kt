/*
 * Builds the version card: the installed version and update status come only from onUpdateChanged,
 * and the button asks the shared updater to check now. Registration with the updater follows the
 * root view's attachment to a window, so the card only receives snapshots while it is on screen.
 * The text fields start empty until the first snapshot arrives.
 */
package com.quabevel.rptt.ui

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import com.quabevel.rptt.Updater

/**
 * The "App version" card with a button that checks for updates. It shows the installed
 * version and drives [Updater] from a tap. Subscribes while attached so the status line
 * and the button follow the updater's state.
 */
class UpdateRow(private val host: Host) : Updater.Listener {

    private val ctx: Activity = host.activity
    private val updater = Updater.get(ctx)

    private val version = tv(ctx, "", 15f, Theme.text)
    private val status = tv(ctx, "", 13f, Theme.textMuted)
    private val btn = button(ctx, "Check for updates", BtnStyle.OUTLINE) { updater.checkNow(manual = true) }

    val root: LinearLayout = card(ctx, padDp = 14).apply {
        addView(label(ctx, "App version"), lp(WRAP, WRAP))
        addView(version, m(lp(MATCH, WRAP), 0, dp(ctx, 4), 0, 0))
        addView(status, m(lp(MATCH, WRAP), 0, dp(ctx, 2), 0, dp(ctx, 8)))
        addView(btn, lp(MATCH, WRAP))
        // The device-owner choice is read once, when the card is built, so this note does not
        // change if that state changes later.
        addView(tv(ctx,
            if (updater.isDeviceOwner()) "This device installs updates silently."
            else "Android asks you to confirm each update. The first time you may need to allow \"Install unknown apps\" for AIR PTT.",
            12f, Theme.textMuted), m(lp(MATCH, WRAP), 0, dp(ctx, 8), 0, 0))
    }

    init {
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // The label this@UpdateRow is needed because a bare this here is the anonymous attach
            // listener, not the card.
            override fun onViewAttachedToWindow(v: View) { updater.addListener(this@UpdateRow) }
            override fun onViewDetachedFromWindow(v: View) { updater.removeListener(this@UpdateRow) }
        })
    }

    override fun onUpdateChanged(s: Updater.Snapshot) {
        version.text = "${s.installedName} (build ${s.installedCode})"
        val info = s.info
        // Order matters: checking beats a message, and a message beats an available update. A
        // snapshot with checking true and a message shows "Checking...". The update line needs
        // both a non-null info and a phase other than NONE, or the status is blank.
        status.text = when {
            s.checking -> "Checking..."
            s.message?.isNotBlank() == true -> s.message
            info != null && s.phase != Updater.Phase.NONE -> "Update available: ${info.versionName}"
            else -> ""
        }
        // The button is disabled while a check runs, so repeated taps cannot start overlapping
        // checks.
        btn.isEnabled = !s.checking
    }
}
