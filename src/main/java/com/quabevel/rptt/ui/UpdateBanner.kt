/*
 * Shows an amber-bordered banner that follows the Updater's current snapshot, with Later and
 * Install buttons that call straight back into the updater. `attach` must be called to register
 * for snapshots and start the updater; `detach` only unregisters the listener. Each snapshot alone
 * decides the text, which buttons show and whether the banner is visible.
 */
package com.quabevel.rptt.ui

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quabevel.rptt.Updater

class UpdateBanner(private val host: Host) : Updater.Listener {
    private val ctx: Activity = host.activity
    private val updater = Updater.get(ctx)

    val root = linear(ctx, vertical = true).apply {
        background = shape(ctx, Theme.surfaceRaised, 0f, Theme.amber, 1f)
        setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
        visibility = View.GONE
    }
    private val text = tv(ctx, "", 15f, Theme.text)
    private val later: TextView
    private val install: TextView

    init {
        root.addView(text, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val row = linear(ctx, vertical = false).apply { gravity = Gravity.END }
        later = button(ctx, "Later", BtnStyle.TEXT) { updater.dismiss() }
        install = button(ctx, "Install", BtnStyle.PRIMARY) { updater.install() }
        row.addView(later, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        row.addView(install, m(lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), dp(ctx, 8), 0, 0, 0))
        root.addView(row, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun attach() { updater.addListener(this); updater.start() }
    fun detach() { updater.removeListener(this) }

    override fun onUpdateChanged(s: Updater.Snapshot) {
        val info = s.info
        // There is nothing to show without update info, in the NONE phase, or once the snapshot is
        // marked dismissed.
        if (info == null || s.phase == Updater.Phase.NONE || s.dismissed) {
            setVisible(root, false)
            return
        }
        val header = when (s.phase) {
            Updater.Phase.DOWNLOADING -> "Downloading the update (${info.versionName}) ${s.progress}%"
            Updater.Phase.INSTALLING -> "Installing the update (${info.versionName})..."
            Updater.Phase.READY -> if (s.required) "Update required (${info.versionName}). Install it to keep using AIR PTT." else "Update ready (${info.versionName})"
            else -> if (s.required) "Update required (${info.versionName}). Install it to keep using AIR PTT." else "Update available (${info.versionName})"
        }
        // A message that is not blank is added on a second line below the header.
        text.text = if (!s.message.isNullOrBlank()) "$header\n${s.message}" else header

        val busy = s.phase == Updater.Phase.DOWNLOADING || s.phase == Updater.Phase.INSTALLING
        // While downloading or installing, the install button is hidden so that no second action
        // can start.
        setVisible(install, !busy)
        // Before the download is ready, the same button both downloads and installs.
        install.text = if (s.phase == Updater.Phase.READY) "Install" else "Download and install"
        // A required update never offers Later, so the banner cannot be dismissed.
        setVisible(later, !busy && !s.required)
        setVisible(root, true)
    }
}
