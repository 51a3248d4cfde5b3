/*
 * Builds a full-screen view of the sender's own SOS and refreshes it from a UiState through
 * render. The constructor assembles a red band, three checklist rows, a Talk button, a
 * hold-to-cancel button and a Close button. Render decides whether the screen shows at all, fills
 * the texts from sosStatusText and the state's location and acknowledgement, and switches between
 * the active controls and Close. The held flag pairs each forwarded pttDown with one pttUp;
 * releaseAll or a hiding render ends an open press. The location row's tap handler reads
 * locProblem, which render stores, so a tap acts on the last rendered state.
 */
package com.quabevel.rptt.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.quabevel.rptt.UiState

/**
 * Full-screen "SOS sending" surface. Shown for the sender's own active SOS and after
 * acknowledgement (to show "Acknowledged by X" and let them close it), so there is a single
 * screen the sender stays on. The Talk button here adds a voice note.
 */
class SosSendingScreen(private val host: Host) {
    val root: LinearLayout
    private val ctx = host.activity

    private val bandLabel: TextView
    private val bandTitle: TextView
    private val bandSub: TextView
    private val sentIcon: TextView
    private val sentText: TextView
    private val locIcon: TextView
    private val locText: TextView
    private val ackIcon: TextView
    private val ackText: TextView
    private val talk: TalkButton
    private val cancel: HoldButton
    private val close: TextView

    /** "permission" | "off" from the last render: makes the location row actionable. */
    private var locProblem: String? = null

    /**
     * True between a Talk press forwarded to the service and its matching release; it keeps
     * repeated down or up events from reaching the service twice.
     */
    private var held = false

    init {
        root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Theme.bg)
        root.visibility = View.GONE
        root.isClickable = true   // swallow taps so they never reach the controls beneath

        // Blaring red band.
        val band = linear(ctx, true)
        band.setBackgroundColor(Theme.red)
        band.setPadding(dp(ctx, 20), dp(ctx, 20), dp(ctx, 20), dp(ctx, 20))
        bandLabel = tv(ctx, "EMERGENCY", 13f, Color.WHITE)
        bandLabel.letterSpacing = 0.1f
        band.addView(bandLabel, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        bandTitle = tv(ctx, "SOS SENT", 64f, Color.WHITE, true)
        band.addView(bandTitle, m(lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            0, dp(ctx, 4), 0, 0))
        bandSub = tv(ctx, "", 16f, Color.WHITE)
        band.addView(bandSub, m(lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            0, dp(ctx, 6), 0, 0))
        root.addView(band, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Status checklist.
        val checks = linear(ctx, true)
        checks.setPadding(dp(ctx, 20), dp(ctx, 16), dp(ctx, 20), 0)
        sentIcon = marker(); sentText = tv(ctx, "", 16f, Theme.text)
        checks.addView(checkRow(sentIcon, sentText), m(
            lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 0, 0, dp(ctx, 10)))
        locIcon = marker(); locText = tv(ctx, "", 16f, Theme.text)
        // Blocked-location row: tap opens the switch (permission shows AIR PTT's Settings page).
        val locRow = checkRow(locIcon, locText)
        locRow.setOnClickListener { fixLocation() }
        checks.addView(locRow, m(
            lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 0, 0, dp(ctx, 10)))
        ackIcon = marker(); ackText = tv(ctx, "", 16f, Theme.text)
        checks.addView(checkRow(ackIcon, ackText), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(checks, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Spacer pushes the Talk button toward the bottom.
        root.addView(View(ctx), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // Talk button (hold to add a voice note).
        val talkWrap = linear(ctx, true)
        talkWrap.gravity = Gravity.CENTER_HORIZONTAL
        talk = TalkButton(ctx, true)
        talkWrap.addView(talk, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        talkWrap.addView(tv(ctx, "Add a voice note", 13f, Theme.textMuted),
            m(lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(ctx, 6), 0, 0))
        root.addView(talkWrap, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The held flag changes even when the service is null, so a later up still clears it.
        talk.onDown = { if (!held) { held = true; host.service?.pttDown() } }
        talk.onUp = { if (held) { held = false; host.service?.pttUp() } }

        // Hold for 2 s to cancel ("I'm safe").
        cancel = HoldButton(
            ctx, "I'm safe — hold to cancel", 2_000L, Color.TRANSPARENT,
            Theme.lineStrong, 0x55FFFFFF, Theme.text, false,
            17f,
            { host.service?.sosCancel(); host.toast("SOS cancelled") },
            { host.toast("Keep holding for 2 seconds to cancel") },
        )
        // Cancel and Close use the same size and margins; render shows exactly one of them, chosen
        // by ownSosActive.
        root.addView(cancel, m(
            lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 56)),
            dp(ctx, 20), dp(ctx, 16), dp(ctx, 20), dp(ctx, 20)))

        // Once the SOS is no longer active, Close dismisses it.
        close = button(ctx, "Close", BtnStyle.OUTLINE) { host.service?.sosDismissOwn() }
        // Starts hidden; render shows it only once ownSosActive is false.
        close.visibility = View.GONE
        root.addView(close, m(
            lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 56)),
            dp(ctx, 20), dp(ctx, 16), dp(ctx, 20), dp(ctx, 20)))
    }

    /**
     * Reflects only the root visibility that render sets.
     */
    fun visible(): Boolean = root.visibility == View.VISIBLE

    /** Release the hold if the screen is left while recording. */
    fun releaseAll() {
        // Does nothing when no press is open, so calling it while idle is harmless.
        if (held) { held = false; host.service?.pttUp() }
    }

    /**
     * Circular badge for a checklist row; render later sets its symbol and recolours its
     * background.
     */
    private fun marker(): TextView = tv(ctx, "", 14f, Theme.bg, true).apply {
        gravity = Gravity.CENTER
        background = oval(ctx, Theme.amber)
    }

    private fun checkRow(marker: TextView, text: TextView): View =
        linear(ctx, false).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(marker, m(lp(dp(ctx, 24), dp(ctx, 24)), 0, 0, dp(ctx, 12), 0))
            addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }

    /** Open the relevant location switch: permission → this app's Settings page (one tap to
     *  "Allow"); phone off → Settings › Location. */
    private fun fixLocation() {
        // Any other value, including null, returns without opening anything, so the row is inert
        // while location is shared or still being looked up.
        val intent = when (locProblem) {
            "permission" -> Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", ctx.packageName, null),
            )
            "off" -> Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            else -> return
        }
        try {
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            // Reached only when no activity handles the intent; the user gets a hint to find the
            // setting by hand.
            host.toast("Open Settings › Location")
        }
    }

    fun render(s: UiState) {
        // An acknowledged SOS keeps the screen up after it stops being active, so the sender can
        // still read who answered and press Close.
        val show = s.ownSosActive || s.ownSosAckedBy != null
        setVisible(root, show)
        if (!show) {
            // Hiding the screen during a voice note sends the pending pttUp so transmission does
            // not stay open.
            if (held) releaseAll()
            return
        }

        val now = System.currentTimeMillis()
        // An unset start time (zero or less) shows zero; for example, a start 65,000 ms before now
        // passes 65,000 to clock.
        val elapsed = if (s.ownSosStartMs > 0) now - s.ownSosStartMs else 0L
        setIfChanged(bandLabel, "EMERGENCY · ${clock(elapsed)}")

        // With no delivery info, every count is taken as zero and the last copy as sent, which
        // yields the NOT SENT YET wording unless someone acknowledged.
        val st = sosStatusText(
            s.ownSosDelivery?.internetCopies?.toInt() ?: 0, s.ownSosDelivery?.meshCopies?.toInt() ?: 0,
            s.ownSosDelivery?.meshPeers?.toInt() ?: 0, s.ownSosDelivery?.lastCopyUnsent ?: false,
            s.ownSosActive, s.ownSosAckedBy,
        )
        setIfChanged(bandTitle, st.title)
        setIfChanged(bandSub, st.sub)
        setIfChanged(sentText, st.row)
        setIfChanged(sentIcon, if (st.sent) "✓" else "!")
        // Backgrounds are reassigned on every render, unlike the texts, which go through
        // setIfChanged.
        sentIcon.background = oval(ctx, if (st.sent) Theme.rx else Theme.amber)

        val loc = s.ownSosLocation
        if (loc != null) {
            setIfChanged(locText, "Location shared\n${coords(loc)}")
            setIfChanged(locIcon, "✓")
            locIcon.background = oval(ctx, Theme.rx)
        } else {
            // Stored only when no location is known; once coordinates arrive it is cleared just
            // below.
            locProblem = s.ownSosLocProblem
            when (s.ownSosLocProblem) {
                "permission" -> {
                    setIfChanged(locText, "No location: AIR PTT isn't allowed to use location.\nTap here to allow it.")
                    setIfChanged(locIcon, "!")
                }
                "off" -> {
                    setIfChanged(locText, "No location: phone location is off.\nTap here to turn it on.")
                    setIfChanged(locIcon, "!")
                }
                else -> {
                    // Any other problem value, including null, is shown as a location still being
                    // looked up.
                    setIfChanged(locText, "Finding your location…\nIt is sent the moment it's found.")
                    setIfChanged(locIcon, "…")
                }
            }
            locIcon.background = oval(ctx, Theme.amber)
        }
        // Clearing here makes a tap on the location row do nothing once coordinates are shown.
        if (loc != null) locProblem = null

        val by = s.ownSosAckedBy
        if (by != null) {
            setIfChanged(ackText, "Acknowledged by $by")
            setIfChanged(ackIcon, "✓")
            ackIcon.background = oval(ctx, Theme.rx)
        } else {
            setIfChanged(ackText, "Waiting for acknowledgement")
            setIfChanged(ackIcon, "…")
            ackIcon.background = oval(ctx, Theme.amber)
        }

        talk.state = when {
            // Transmitting takes precedence when both flags are set.
            s.transmitting -> TalkState.ON_AIR
            s.receiving -> TalkState.LISTENING
            else -> TalkState.READY
        }
        // Shows 0:00 when no transmit start time is set.
        talk.elapsedText = if (s.transmitStartMs > 0) clock(now - s.transmitStartMs) else "0:00"

        // While the SOS is active, Talk and cancel show; otherwise only Close.
        setVisible(talk, s.ownSosActive)
        setVisible(cancel, s.ownSosActive)
        // Close is the inverse of the active controls, so either Talk and cancel show or Close
        // does, never both.
        setVisible(close, !s.ownSosActive)
    }
}
