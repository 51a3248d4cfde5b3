/*
 * Builds the push-to-talk screen's whole view tree once in the constructor, then updates it in
 * place each time render receives a new UiState. The talk button's press and release callbacks
 * turn hold or tap-to-talk gestures into pttDown and pttUp calls on host.service, tracked by the
 * held, toggledOn, toggledAtMs and wasTransmitting fields that render also reads. render keeps the
 * latest state in last for click handlers, picks the connection chip, header, button state and one
 * of three center views, and rebuilds the message timeline only when its signature string changes.
 * Channel stepping and replay read host.state directly rather than the last rendered state.
 */
package com.quabevel.rptt.ui

import android.graphics.Color
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quabevel.rptt.ChatItem
import com.quabevel.rptt.R
import com.quabevel.rptt.UiState
import com.quabevel.rptt.Util
import com.quabevel.rptt.VoiceItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import uniffi.ptt_ffi.FfiGroup
import uniffi.ptt_ffi.FfiRelayStatus

/**
 * Everything outside the views comes through host: the activity for contexts, the optional service
 * for PTT and playback actions, prefs, the current state, the flows helper and tab switching.
 */
class TalkScreen(private val host: Host) {
    /**
     * Outer vertical layout holding every row built in init; callers attach this view to their
     * screen.
     */
    val root: LinearLayout

    private val ctx = host.activity
    /**
     * Latest state given to render; the end-call and roll-call click handlers read it so they act
     * on what is shown.
     */
    private var last = UiState.EMPTY
    // Timeline rebuilds only when a signature of what is actually drawn changes; otherwise the
    // ScrollView keeps the player's scroll position.
    private var timelineSig = ""
    /**
     * Built once with the device locale; formats each timeline row's timestamp as 24-hour time.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Chip: "Internet" > "Mesh only" > "Connecting" > "Offline".
    private val connChip = linear(ctx, vertical = false)
    private val chipDot = View(ctx)
    private val chipText: TextView
    private var chipColor = 0          // last dot color, so the oval drawable isn't rebuilt needlessly
    private val meshIcon: ImageView
    private val meshText: TextView

    private val prevBtn: ImageView
    private val nextBtn: ImageView
    private val chLabel: TextView
    private val chName: TextView
    private val chSub: TextView
    private val alsoRow: TextView
    private val locRow: TextView
    private val endCallBtn: TextView
    /**
     * Shown only while a roll call is pending and unanswered; tapping it answers that roll call.
     */
    private val rollBanner: TextView

    private val timelineScroll = ScrollView(ctx)
    private val timelineCol = linear(ctx, vertical = true)
    private val talkerCard = linear(ctx, vertical = true)
    private val talkerName: TextView
    private val talkerVia: TextView
    private val talkerNote: TextView
    /**
     * Its tag holds the talker name the current initials were built for, so the avatar is
     * recreated only when the talker changes.
     */
    private val talkerAvatarHolder = FrameLayout(ctx)

    private val onAirPanel = linear(ctx, vertical = true)
    private val onAirHearing: TextView
    private val onAirTransport: TextView
    /**
     * progressFill and progressRest share a track whose weights always add up to 1000, so the
     * fill's weight is the bar's filled share.
     */
    private val progressFill = View(ctx)
    private val progressRest = View(ctx)
    private val onAirClock: TextView

    private val talk = TalkButton(ctx)
    private val messageBtn: ImageView
    private val replayBtn: ImageView
    /**
     * Filled in by sideCell when it wraps replayBtn, so render can relabel the replay caption
     * later.
     */
    private var replayCaption: TextView? = null

    // Tap-to-talk state: either the hold is active, or the toggle is on.
    private var held = false
    /**
     * True while a tap-to-talk toggle is on; toggledAtMs records when it was set, and
     * wasTransmitting keeps the previous render's transmitting flag so render can spot a
     * transmission ending.
     */
    private var toggledOn = false
    private var toggledAtMs = 0L
    private var wasTransmitting = false

    init {
        root = linear(ctx, vertical = true).apply {
            setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
        }

        // Connection chip
        connChip.apply {
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            // Matches the chip's starting text until the first renderChip call replaces both.
            contentDescription = "Offline"
            background = shape(ctx, Theme.surface, 4f, Theme.line, 1f)
            setPadding(dp(ctx, 10), 0, dp(ctx, 10), 0)
        }
        chipDot.background = oval(ctx, Theme.textMuted)
        connChip.addView(chipDot, lp(dp(ctx, 8), dp(ctx, 8)).m(0, 0, dp(ctx, 6), 0))
        chipText = tv(ctx, "Offline", 14f, Theme.text)
        connChip.addView(chipText, lp(WRAP, WRAP))
        connChip.addView(View(ctx).apply { setBackgroundColor(Theme.line) },
            lp(1, dp(ctx, 16)).m(dp(ctx, 10), 0, dp(ctx, 10), 0))
        meshIcon = icon(ctx, R.drawable.ic_mesh, Theme.textMuted, 16)
        connChip.addView(meshIcon, lp(dp(ctx, 16), dp(ctx, 16)).m(0, 0, dp(ctx, 4), 0))
        meshText = tv(ctx, "Mesh · none nearby", 14f, Theme.textMuted)
        connChip.addView(meshText, lp(WRAP, WRAP))

        val status = linear(ctx, vertical = false).apply { gravity = Gravity.CENTER_VERTICAL }
        status.addView(connChip, lp(WRAP, dp(ctx, 36)))
        // Zero-width view with weight 1 that pushes the SOS button to the right edge.
        status.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
        // SOS button, reachable from this screen.
        status.addView(sosButton(host), lp(dp(ctx, 88), dp(ctx, 44)))
        root.addView(status, lp(MATCH, dp(ctx, 48)))

        // Header: prev ◀ [channel] ▶ with swipe-left/right between channels
        val header = linear(ctx, vertical = false).apply { gravity = Gravity.CENTER_VERTICAL }
        // Both arrows step with wrap-around; step ignores them during a call or with fewer than
        // two channels.
        prevBtn = roundIconButton(ctx, R.drawable.ic_chevron_left, 48, desc = "Previous channel") { step(-1) }
        nextBtn = roundIconButton(ctx, R.drawable.ic_chevron_right, 48, desc = "Next channel") { step(1) }

        val group = linear(ctx, vertical = true).apply { gravity = Gravity.CENTER_HORIZONTAL }
        chLabel = label(ctx, "Channel")
        chName = tv(ctx, "", 38f, Theme.text, bold = true).apply {
            maxLines = 1
            gravity = Gravity.CENTER
            // Shrinks long channel names from 38sp down to 22sp in 2sp steps so they stay on one
            // line.
            setAutoSizeTextTypeUniformWithConfiguration(22, 38, 2, android.util.TypedValue.COMPLEX_UNIT_SP)
        }
        chSub = tv(ctx, "", 13f, Theme.textMuted).apply { gravity = Gravity.CENTER }
        group.addView(chLabel, lp(WRAP, WRAP))
        group.addView(chName, lp(MATCH, dp(ctx, 44)).m(0, dp(ctx, 2), 0, dp(ctx, 2)))
        group.addView(chSub, lp(MATCH, WRAP))
        // Tapping the channel title opens tab 1.
        group.setOnClickListener { host.showTab(1) }
        // A fling counts as a channel swipe only if it moves more than 80dp horizontally, its
        // horizontal move is over 1.5 times the vertical, and its horizontal speed exceeds 600
        // px/s. For example, dx of -300px with dy of 40px at 900 px/s steps to the next channel,
        // since a leftward swipe gives +1.
        val gd = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                if (e1 == null) return false
                val dx = e2.x - e1.x
                val dy = e2.y - e1.y
                if (abs(dx) > dp(ctx, 80) && abs(dx) > abs(dy) * 1.5f && abs(vx) > 600) {
                    step(if (dx < 0) 1 else -1)
                    return true
                }
                return false
            }
        })
        // The listeners return false, so the detector only watches touches and the views still
        // scroll and take clicks normally. The plain panels take the press themselves, or the
        // moves and the lift of a swipe that starts on them would never reach them.
        listOf(header, group, timelineScroll, talkerCard, onAirPanel).forEach { v ->
            v.setOnTouchListener { _, ev -> gd.onTouchEvent(ev); false }
        }
        listOf(header, talkerCard, onAirPanel).forEach { it.isClickable = true }
        header.addView(prevBtn, lp(dp(ctx, 48), dp(ctx, 48)))
        header.addView(group, LinearLayout.LayoutParams(0, WRAP, 1f))
        header.addView(nextBtn, lp(dp(ctx, 48), dp(ctx, 48)))
        root.addView(header, lp(MATCH, WRAP).m(0, dp(ctx, 4), 0, 0))

        alsoRow = tv(ctx, "", 13f, Theme.rx).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(ctx, 4), 0, 0)
            visibility = View.GONE
        }
        root.addView(alsoRow, lp(MATCH, WRAP))
        locRow = tv(ctx, "", 12f, Theme.textMuted).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(ctx, 2), 0, 0)
            visibility = View.GONE
        }
        root.addView(locRow, lp(MATCH, WRAP))

        // End call (private calls only)
        endCallBtn = button(ctx, "End call", BtnStyle.OUTLINE) {
            // Does nothing when the last rendered state has no call.
            val call = last.call ?: return@button
            host.service?.endCall(call.groupHex)
        }
        endCallBtn.visibility = View.GONE
        root.addView(endCallBtn, lp(MATCH, WRAP).m(0, dp(ctx, 6), 0, dp(ctx, 2)))

        // Roll call banner
        rollBanner = tv(ctx, "", 17f, Theme.text).apply {
            gravity = Gravity.CENTER
            minHeight = dp(ctx, 56)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 16), dp(ctx, 10))
            background = ripple(shape(ctx, Theme.redTint, 8f, Theme.amber, 2f))
            visibility = View.GONE
            setOnClickListener {
                val rc = last.rollCall ?: return@setOnClickListener
                // Taps on an already answered roll call are ignored; any non-null message from the
                // answer callback is shown as a toast.
                if (!rc.answered) {
                    host.service?.answerRollCall(rc.groupHex) { it?.let(host::toast) }
                }
            }
        }
        root.addView(rollBanner, lp(MATCH, WRAP).m(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 2)))

        // Center area: the scrollable timeline with the talk-state overlays (now talking /
        // on air) stacked over it.
        val center = FrameLayout(ctx)
        timelineCol.setPadding(0, dp(ctx, 8), 0, dp(ctx, 8))
        timelineScroll.apply {
            addView(timelineCol, MATCH, WRAP)
            isVerticalScrollBarEnabled = false
        }
        center.addView(timelineScroll, fl(MATCH, MATCH))

        // Who is talking right now
        talkerCard.apply { gravity = Gravity.CENTER; visibility = View.GONE }
        talkerCard.addView(label(ctx, "Now talking", Theme.rx), lp(WRAP, WRAP).m(0, 0, 0, dp(ctx, 10)))
        talkerAvatarHolder.background = oval(ctx, Theme.rxTint, Theme.rx, 3f)
        talkerCard.addView(talkerAvatarHolder, lp(dp(ctx, 104), dp(ctx, 104)))
        talkerName = tv(ctx, "", 34f, Theme.text, bold = true).apply { gravity = Gravity.CENTER; maxLines = 1 }
        talkerCard.addView(talkerName, lp(MATCH, WRAP).m(0, dp(ctx, 10), 0, 0))
        talkerVia = tv(ctx, "", 15f, Theme.textMuted).apply { gravity = Gravity.CENTER }
        talkerCard.addView(talkerVia, lp(MATCH, WRAP).m(0, dp(ctx, 2), 0, 0))
        talkerNote = tv(ctx, "", 13f, Theme.amber).apply { gravity = Gravity.CENTER }
        talkerCard.addView(talkerNote, lp(MATCH, WRAP).m(0, dp(ctx, 4), 0, 0))
        center.addView(talkerCard, fl(MATCH, MATCH))

        // ON AIR panel
        onAirPanel.apply { gravity = Gravity.CENTER; visibility = View.GONE }
        onAirPanel.addView(tv(ctx, "ON AIR", 26f, Color.WHITE, bold = true).apply {
            letterSpacing = 0.08f
            gravity = Gravity.CENTER
            background = shape(ctx, Theme.red, 4f)
            setPadding(dp(ctx, 18), dp(ctx, 6), dp(ctx, 18), dp(ctx, 6))
        }, lp(WRAP, WRAP))
        onAirHearing = tv(ctx, "", 17f, Theme.text).apply { gravity = Gravity.CENTER }
        onAirPanel.addView(onAirHearing, lp(MATCH, WRAP).m(0, dp(ctx, 14), 0, 0))
        onAirTransport = tv(ctx, "", 13f, Theme.textMuted).apply { gravity = Gravity.CENTER }
        onAirPanel.addView(onAirTransport, lp(MATCH, WRAP).m(0, dp(ctx, 4), 0, 0))
        val progressTrack = linear(ctx, vertical = false).apply {
            // With weightSum 1000, a fill weight of 250 covers a quarter of the track.
            weightSum = 1000f
            background = shape(ctx, Theme.line, 2f)
        }
        progressFill.background = shape(ctx, Theme.red, 2f)
        // Fill starts empty and the rest takes the whole track until renderOnAir sets the weights.
        progressTrack.addView(progressFill, LinearLayout.LayoutParams(0, MATCH, 0f))
        progressTrack.addView(progressRest, LinearLayout.LayoutParams(0, MATCH, 1000f))
        onAirPanel.addView(progressTrack, lp(MATCH, dp(ctx, 4)).m(dp(ctx, 24), dp(ctx, 16), dp(ctx, 24), 0))
        // Starting text only; renderOnAir overwrites it with the elapsed time and the limit.
        onAirClock = tv(ctx, "0:00 / 1:00", 13f, Theme.textMuted).apply { gravity = Gravity.CENTER }
        onAirPanel.addView(onAirClock, lp(MATCH, WRAP).m(0, dp(ctx, 6), 0, 0))
        center.addView(onAirPanel, fl(MATCH, MATCH))

        // Height 0 with weight 1 gives the center area all the height the fixed rows leave.
        root.addView(center, LinearLayout.LayoutParams(MATCH, 0, 1f))

        // Bottom row: message, talk button, replay
        val slots = linear(ctx, vertical = false).apply { gravity = Gravity.CENTER_VERTICAL }
        messageBtn = roundIconButton(ctx, R.drawable.ic_message, 56, desc = "Message") { host.flows.compose() }
        replayBtn = roundIconButton(ctx, R.drawable.ic_replay, 56, desc = "Replay last") { onReplay() }
        slots.addView(sideCell(messageBtn, "Message"), LinearLayout.LayoutParams(0, WRAP, 1f))
        // The talk button keeps its own size and the two side cells split the remaining width
        // equally.
        slots.addView(talk, lp(WRAP, WRAP))
        slots.addView(sideCell(replayBtn, "Replay last"), LinearLayout.LayoutParams(0, WRAP, 1f))

        // Quick status picker, centered above the bottom row
        val statusHolder = linear(ctx, vertical = false).apply { gravity = Gravity.CENTER }
        val statusBtn = tv(ctx, "Status", 15f, Theme.text).apply {
            gravity = Gravity.CENTER
            minHeight = dp(ctx, 44)
            minWidth = dp(ctx, 120)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setPadding(dp(ctx, 20), dp(ctx, 8), dp(ctx, 20), dp(ctx, 8))
            background = ripple(shape(ctx, Theme.surfaceRaised, 22f, Theme.lineStrong, 1.5f))
            contentDescription = "Send a quick status"
            setOnClickListener { host.flows.pickStatus() }
        }
        statusHolder.addView(statusBtn, lp(WRAP, WRAP))
        root.addView(statusHolder, lp(MATCH, WRAP).m(0, dp(ctx, 4), 0, dp(ctx, 8)))

        // Added after the status picker so the picker sits above the bottom row.
        root.addView(slots, lp(MATCH, WRAP))

        // Talk button press and release.
        talk.onDown = { onTalkDown() }
        talk.onUp = { cancelled -> onTalkUp(cancelled) }
    }

    /**
     * Stacks a 56dp button over its caption; for the replay button it also keeps the caption so
     * render can change its text and color.
     */
    private fun sideCell(btn: ImageView, caption: String): View {
        val col = linear(ctx, vertical = true).apply { gravity = Gravity.CENTER_HORIZONTAL }
        col.addView(btn, lp(dp(ctx, 56), dp(ctx, 56)))
        val cap = tv(ctx, caption, 12f, Theme.textMuted)
        if (btn === replayBtn) replayCaption = cap
        col.addView(cap, lp(WRAP, WRAP).m(0, dp(ctx, 4), 0, 0))
        return col
    }

    // ---- Talk button behavior ----------------------------------------------

    private fun onTalkDown() {
        // Without a service a press is ignored, and no local state changes either.
        val svc = host.service ?: return
        // Tap-to-talk toggles on release, so a press-down does nothing.
        if (host.prefs.tapToTalk) return
        // The held guard keeps a repeated down event from sending a second pttDown.
        if (!held) { held = true; svc.pttDown() }
    }

    /**
     * In tap mode a release first ends any hold that is still active, and a cancelled release
     * changes nothing. Otherwise it toggles: an active toggle sends pttUp, and an inactive one
     * sends pttDown. In hold mode a release sends pttUp only if a hold is active.
     */
    private fun onTalkUp(cancelled: Boolean) {
        val svc = host.service ?: return
        if (host.prefs.tapToTalk) {
            if (held) { held = false; svc.pttUp(); return }
            if (cancelled) return
            if (toggledOn) { toggledOn = false; svc.pttUp() }
            else {
                svc.pttDown()
                // While the channel is receiving, the toggle is not marked on, so the next tap
                // sends pttDown again instead of pttUp.
                toggledOn = !last.receiving
                // render reads this time to drop a toggle that has not started transmitting within
                // 1.5 s.
                toggledAtMs = System.currentTimeMillis()
            }
        } else if (held) {
            held = false
            svc.pttUp()
        }
    }

    /** Releases any held or toggled transmission and clears the hardware-pressed look. */
    fun releaseAll() {
        // Clears both flags even when the service is gone, so the button never stays stuck on;
        // with a service, each active mode sends its own pttUp.
        val svc = host.service
        if (held) { held = false; svc?.pttUp() }
        if (toggledOn) { toggledOn = false; svc?.pttUp() }
        talk.hwPressed = false
    }

    /** Mirrors the hardware PTT key on the talk button. */
    fun setHardwarePressed(on: Boolean) { talk.hwPressed = on }

    /**
     * Works on the call's flow if there is one, else the active channel. Catch-up is chosen when
     * it is already running, or when that flow has unheard messages and no burst is playing; for
     * example, unheard 3 with playingBurst -1 calls catchUp. Otherwise a playing burst is toggled,
     * or the last message on the active channel is replayed.
     */
    private fun onReplay() {
        val svc = host.service ?: return
        val s = host.state
        val flow = s.call?.groupHex ?: s.activeHex
        val unheard = flow?.let { s.unheard[it] }
        if (s.catchingUp || (flow != null && unheard != null && unheard > 0 && s.playingBurst < 0)) {
            svc.catchUp(flow)
            return
        }
        if (s.playingBurst >= 0) svc.toggleBurst(s.playingBurst)
        else svc.replayLast(s.activeHex)
    }

    /**
     * Channels wrap around. With 4 channels, cur 0 and delta -1 gives (0 - 1 + 4) % 4 = 3, the
     * last one; cur 3 and delta 1 gives 0. If the active channel isn't in the list, stepping
     * counts from index 0.
     */
    private fun step(delta: Int) {
        val state = host.state
        if (state.call != null) return  // don't switch channels mid-call
        val groups = state.groups
        if (groups.size < 2) return
        val cur = groups.indexOfFirst { Util.hex(it.id) == state.activeHex }.let { if (it < 0) 0 else it }
        val next = groups[(cur + delta + groups.size) % groups.size]
        host.service?.setActiveGroup(Util.hex(next.id))
    }

    // ---- Rendering ---------------------------------------------------------

    fun render(s: UiState) {
        last = s
        val rc = s.rollCall
        rollBanner.setVisible(rc != null && !rc.answered)
        // The text is refreshed whenever a roll call exists, even an answered one, but the banner
        // shows only while it is unanswered.
        if (rc != null) rollBanner.setIfChanged("Roll call from ${rc.fromName} (${rc.groupName}) · Tap to check in")

        // Uses the active channel's group; during a call with no matching active channel it falls
        // back to the first group. Without a call, a missing active channel leaves g null.
        val g = s.groups.firstOrNull { Util.hex(it.id) == s.activeHex } ?: s.call?.let { s.groups.firstOrNull() }
        renderChip(s)

        renderHeader(s, g)

        val note = s.locationNote
        if (note == null) {
            locRow.setVisible(false)
        } else {
            locRow.setIfChanged(note)
            locRow.setVisible(true)
        }
        // Clears the toggle once a transmission ends, so the next tap starts a new one instead of
        // sending pttUp.
        if (wasTransmitting && !s.transmitting) toggledOn = false
        // A toggle that never got the channel is dropped after 1.5 s.
        if (toggledOn && !s.transmitting && System.currentTimeMillis() - toggledAtMs > 1500) toggledOn = false
        wasTransmitting = s.transmitting
        // The on-air panel shows only when transmitting on a channel or in a call.
        val showOnAir = s.transmitting && (g != null || s.call != null)
        val currentFlow = s.call?.groupHex ?: s.activeHex
        // Name of whoever is talking on the flow now shown, if anyone.
        val talking = currentFlow?.let { s.talking[it] }
        val now = System.currentTimeMillis()

        talk.tapMode = host.prefs.tapToTalk
        // Checked in order: nothing to talk on disables the button, then on air with its elapsed
        // time, then listening, then ready. An unknown start time shows 0:00.
        when {
            g == null && s.call == null -> talk.state = TalkState.DISABLED
            s.transmitting -> {
                talk.state = TalkState.ON_AIR
                talk.elapsedText = clock(if (s.transmitStartMs > 0) now - s.transmitStartMs else 0L)
            }
            s.receiving -> talk.state = TalkState.LISTENING
            else -> talk.state = TalkState.READY
        }

        // Show at most one center takeover; otherwise the timeline.
        // The on-air panel wins over the talker card, and the talker card needs both receiving and
        // a known talker name; otherwise the timeline shows.
        val showTalker = !showOnAir && s.receiving && talking != null
        timelineScroll.setVisible(!showOnAir && !showTalker)
        talkerCard.setVisible(showTalker)
        onAirPanel.setVisible(showOnAir)
        if (showTalker) {
            talkerName.setIfChanged(up(talking ?: ""))
            talkerVia.setIfChanged(if (s.relayStatus == FfiRelayStatus.READY) "via internet" else "via mesh")
            talkerNote.setIfChanged(if (s.activeTalkerUnverified) "Can't confirm who is talking yet" else "")
            // The tag check keeps the avatar view from being rebuilt on every render for the same
            // talker.
            if ((talkerAvatarHolder.tag as? String) != talking) {
                talkerAvatarHolder.tag = talking
                talkerAvatarHolder.removeAllViews()
                val a = tv(ctx, initials(talking ?: ""), 40f, Theme.rx, bold = true).apply { gravity = Gravity.CENTER }
                talkerAvatarHolder.addView(a, fl(MATCH, MATCH))
            }
        }
        if (showOnAir) renderOnAir(s, g, now)

        // Only other people's playable messages on the current flow count as something to replay.
        val hasPlayable = s.voices.any { it.playable && !it.mine && it.groupHex == currentFlow }
        val missed = currentFlow?.let { s.unheard[it] } ?: 0
        // Precedence for the caption: Stop during catch-up, then the missed count when nothing is
        // playing, else Replay last. For example, 4 unheard and playingBurst -1 gives "Play missed
        // (4)".
        val label = when {
            s.catchingUp -> "Stop"
            missed > 0 && s.playingBurst < 0 -> "Play missed ($missed)"
            else -> "Replay last"
        }
        replayCaption?.let { caption ->
            if (caption.text.toString() != label) {
                caption.text = label
                caption.setTextColor(if (missed > 0 && s.playingBurst < 0) Theme.amber else Theme.textMuted)
            }
        }
        replayBtn.contentDescription = when {
            s.catchingUp || s.playingBurst >= 0 -> "Stop playing"
            missed > 0 -> "Play missed, $missed messages"
            else -> "Replay last"
        }
        // Stop square while a burst plays, replay arrow otherwise.
        replayBtn.setImageResource(if (s.playingBurst >= 0) R.drawable.ic_stop else R.drawable.ic_replay)
        // Dimmed while receiving or transmitting, or when there is nothing to replay, no missed
        // message and nothing playing; the button stays clickable.
        replayBtn.alpha = if ((!hasPlayable && s.playingBurst < 0 && missed <= 0) || s.receiving || s.transmitting) 0.35f else 1f
        // Messaging is dimmed with no channel or during a private call.
        messageBtn.alpha = if (g == null || s.call != null) 0.35f else 1f

        // Skipped while a takeover covers the timeline; once it shows again, the next render
        // rebuilds it only if its signature changed.
        if (!showOnAir && !showTalker) renderTimeline(s)
    }

    /** Connection chip: internet beats mesh with peers beats connecting beats offline. */
    private fun renderChip(s: UiState) {
        val meshOn = host.prefs.meshEnabled
        val (color, word) = when {
            s.relayStatus == FfiRelayStatus.READY -> Theme.rx to "Internet"
            meshOn && s.nearby > 0 -> Theme.amber to "Mesh only"
            s.relayStatus == FfiRelayStatus.AUTHENTICATING -> Theme.amber to "Connecting"
            else -> Theme.textMuted to "Offline"
        }
        chipText.setIfChanged(word)
        val spoken = if (word == "Internet") "Connected over internet" else word
        connChip.contentDescription = spoken + if (meshOn) ", mesh, ${s.nearby} phones nearby" else ", mesh off"
        // chipColor starts at 0, so the first render rebuilds the dot for any non-zero color;
        // after that only a color change does.
        if (color != chipColor) {
            chipColor = color
            chipDot.background = oval(ctx, color)
        }

        meshText.setIfChanged(
            when {
                !meshOn -> "Mesh off"
                s.nearby > 0 -> "Mesh · ${s.nearby} nearby"
                else -> "Mesh · none nearby"
            },
        )
        // The mesh text and icon are highlighted only when mesh is on and has peers.
        val ic = if (meshOn && s.nearby > 0) Theme.text else Theme.textMuted
        meshText.setTextColor(ic)
        meshIcon.setColorFilter(ic)
    }

    /**
     * A private call takes over the header: it shows the peer, dims both arrows, hides the
     * elsewhere row and returns early. Otherwise it shows the channel position, name, online count
     * and any activity on other channels.
     */
    private fun renderHeader(s: UiState, g: FfiGroup?) {
        val call = s.call
        endCallBtn.setVisible(call != null)
        if (call != null) {
            chLabel.setIfChanged("PRIVATE CALL")
            chName.setIfChanged(up(call.peerName))
            chSub.setIfChanged("Private call with ${call.peerName}")
            prevBtn.alpha = 0.3f
            nextBtn.alpha = 0.3f
            alsoRow.setVisible(false)
            return
        }
        val groups = s.groups
        val idx = groups.indexOfFirst { Util.hex(it.id) == s.activeHex }
        // idx is 0-based, so index 0 of 3 channels reads "CH 1 OF 3"; an active channel missing
        // from the list shows the plain label.
        chLabel.setIfChanged(if (g == null || idx < 0) "CHANNEL" else "CH ${idx + 1} OF ${groups.size}")
        chName.setIfChanged(up(g?.name ?: "No channel"))
        // Online count comes from host.flows; the member total is the group's member list size.
        chSub.setIfChanged(if (g == null) "" else "${host.flows.onlineCount(g)} of ${g.members.size} online")
        // Dim the arrows when there's nowhere to go (single or no channel).
        val canStep = groups.size > 1
        prevBtn.alpha = if (canStep) 1f else 0.3f
        nextBtn.alpha = if (canStep) 1f else 0.3f

        // Banner priority: hearing another channel > someone talking elsewhere.
        val hearing = s.hearingHex
        // Hearing a different channel is shown first, with a star for priority groups and the
        // talker if known. Otherwise the first talking entry on any other channel is shown, so
        // with several, the map's iteration order decides which one.
        val elsewhere = when {
            hearing != null && hearing != s.activeHex -> {
                val hg = groups.firstOrNull { Util.hex(it.id) == hearing }
                val who = s.talking[hearing]
                val star = if (hg?.priority == true) "★ " else ""
                "Hearing $star${hg?.name ?: "another channel"}" + if (who != null) ": $who" else ""
            }
            else -> s.talking.entries.firstOrNull { it.key != s.activeHex }?.let { (hex, who) ->
                val channelName = groups.firstOrNull { Util.hex(it.id) == hex }?.name ?: "another channel"
                "$who is talking in $channelName"
            }
        }
        if (elsewhere != null) {
            alsoRow.setIfChanged(elsewhere)
            alsoRow.setVisible(true)
        } else {
            alsoRow.setVisible(false)
        }
    }

    /**
     * The transport line reflects which paths are up: relay READY, and mesh on with peers. The
     * progress bar fills over LIMIT_MS; for example, 15000 ms elapsed gives frac 0.25, a fill
     * weight of 250 and a rest weight of 750. Past 60 s the fraction is clamped at 1.
     */
    private fun renderOnAir(s: UiState, g: FfiGroup?, now: Long) {
        val hasRelay = s.relayStatus == FfiRelayStatus.READY
        val hasMesh = host.prefs.meshEnabled && s.nearby > 0
        onAirTransport.setIfChanged(
            when {
                hasRelay && hasMesh -> "Sending over internet and mesh"
                hasRelay -> "Sending over internet"
                hasMesh -> "Sending over mesh"
                else -> "No connection: nobody can hear you yet"
            },
        )
        onAirHearing.setIfChanged(if (g != null) "Your channel is hearing you" else "")
        val elapsed = if (s.transmitStartMs > 0) now - s.transmitStartMs else 0L
        val frac = (elapsed / LIMIT_MS.toFloat()).coerceIn(0f, 1f)
        val lp = progressFill.layoutParams as LinearLayout.LayoutParams
        val w = frac * 1000f
        // Weights and layout requests change only when the fill moves, so repeated renders with
        // the same elapsed time cost nothing.
        if (lp.weight != w) {
            lp.weight = w
            (progressRest.layoutParams as LinearLayout.LayoutParams).weight = 1000f - w
            progressFill.requestLayout()
        }
        onAirClock.setIfChanged("${clock(elapsed)} / ${clock(LIMIT_MS)}")
    }

    /**
     * Merges voice messages and chat for the call's flow or the active channel, keeps the newest
     * MAX_SHOWN, and recreates every row only when the signature differs from the last build. It
     * then scrolls to the bottom.
     */
    private fun renderTimeline(s: UiState) {
        val flow = s.call?.groupHex ?: s.activeHex
        val items = ArrayList<Entry>()
        if (flow != null) {
            s.voices.forEach { if (it.groupHex == flow) items += Entry(it.tsMs, it, null) }
            s.chat.forEach { if (it.groupHex == flow) items += Entry(it.tsMs, null, it) }
        }
        // Voices and texts are merged, so order them by time.
        if (items.size > 1) items.sortBy { it.ts }
        // Only the newest MAX_SHOWN entries are drawn.
        val shown = if (items.size > MAX_SHOWN) items.subList(items.size - MAX_SHOWN, items.size) else items
        // Signature over the drawn rows; the list is rebuilt only when it changes.
        val sig = buildString {
            append(flow).append('|').append(s.playingBurst)
            for (e in shown) {
                val v = e.voice
                val c = e.text
                when {
                    v != null -> append(';').append('v').append(v.id).append(if (v.playable) 'p' else 'n').append(if (v.heard) 'h' else 'u')
                    c != null -> append(';').append('c').append(c.tsMs).append(c.text.hashCode()).append(c.delivery ?: "").append(c.statusCode)
                }
            }
        }
        if (sig == timelineSig) return
        timelineSig = sig

        // Rows are never reused; a signature change recreates all of them.
        timelineCol.removeAllViews()
        if (shown.isEmpty()) {
            timelineCol.addView(tv(ctx,
                when {
                    flow == null -> "Start or join a channel to talk."
                    // With no entries the hint depends on the case: no flow, a private call, or an
                    // empty channel.
                    s.call != null -> "Connected. Hold the button to talk."
                    else -> "Nothing yet. Hold the button to talk, or send a message."
                }, 15f, Theme.textMuted).apply {
                gravity = Gravity.CENTER
                setPadding(dp(ctx, 24), dp(ctx, 40), dp(ctx, 24), 0)
            }, lp(MATCH, WRAP))
        } else {
            for (e in shown) {
                val row: View = if (e.voice != null) {
                    // Only the voice whose id equals playingBurst is drawn as playing.
                    voiceRow(e.voice, s.playingBurst == e.voice.id)
                } else {
                    // Every Entry built above holds either a voice or a chat item, so a null voice
                    // means the text is set.
                    textRow(e.text!!)
                }
                timelineCol.addView(row, lp(MATCH, WRAP).m(0, 0, 0, dp(ctx, 8)))
            }
        }
        // Posted so the scroll runs after the new rows are laid out, leaving the newest entry in
        // view.
        timelineScroll.post { timelineScroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * A missed message reads "missed" once heard, and "MISSED, not heard" in amber until then. The
     * play/stop button appears only for playable messages and toggles that message's id through
     * the service.
     */
    private fun voiceRow(v: VoiceItem, playing: Boolean): View {
        val row = linear(ctx, vertical = false).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = shape(ctx, if (v.mine) Theme.surfaceRaised else Theme.surface, 4f, Theme.line, 1f)
            setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8))
        }
        row.addView(avatar(ctx, v.fromName, 40, if (v.mine) Theme.red else Theme.surfaceRaised, Theme.text), lp(dp(ctx, 40), dp(ctx, 40)))
        row.addView(linear(ctx, vertical = true).apply {
            addView(tv(ctx, if (v.mine) "You" else v.fromName, 15f, Theme.text).apply { typeface = Typeface.create("sans-serif-medium", Typeface.BOLD); maxLines = 1 }, lp(MATCH, WRAP))
            // Empty when the message was not missed.
            val miss = if (!v.missed) "" else if (v.heard) "  ·  missed" else "  ·  MISSED, not heard"
            addView(tv(ctx, "${timeFormat.format(Date(v.tsMs))}  ·  ${clock(v.durMs)}$miss", 13f, if (v.missed && !v.heard) Theme.amber else Theme.textMuted), lp(MATCH, WRAP))
        }, LinearLayout.LayoutParams(0, WRAP, 1f).m(dp(ctx, 10), 0, dp(ctx, 8), 0))
        row.addView(WaveformView(ctx, v.bars, if (playing) Theme.rx else Theme.lineStrong), lp(dp(ctx, 80), dp(ctx, 24)))
        if (v.playable) {
            row.addView(
                roundIconButton(
                    ctx,
                    if (playing) R.drawable.ic_stop else R.drawable.ic_play, 44,
                    Theme.surfaceRaised, if (playing) Theme.rx else Theme.text,
                ) { host.service?.toggleBurst(v.id) }.apply {
                    contentDescription = if (playing) "Stop" else "Play message from ${if (v.mine) "you" else v.fromName}"
                },
                lp(dp(ctx, 44), dp(ctx, 44)).m(dp(ctx, 8), 0, 0, 0),
            )
        }

        return row
    }

    /**
     * Chat bubble with sender, time and any delivery text above the message; items with a positive
     * statusCode go to statusRow instead.
     */
    private fun textRow(c: ChatItem): View {
        // Status messages render as pills, not bubbles.
        if (c.statusCode > 0) return statusRow(c)
        val row = linear(ctx, vertical = true).apply {
            background = shape(ctx, if (c.mine) Theme.surfaceRaised else Theme.surface, 4f, Theme.line, 1f)
            setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 10))
        }
        val who = if (c.mine) "You" else c.fromName
        row.addView(tv(ctx, "$who  ·  ${timeFormat.format(Date(c.tsMs))}${c.delivery?.let { "  ·  $it" } ?: ""}", 13f, Theme.textMuted), lp(MATCH, WRAP))
        row.addView(tv(ctx, c.text, 16f, Theme.text), lp(MATCH, WRAP).m(0, dp(ctx, 2), 0, 0))
        return row
    }

    /**
     * Same header as a chat bubble, but the text sits in a bold pill; urgent items use amber and
     * red tints with a 2-width border instead of 1.
     */
    private fun statusRow(c: ChatItem): View {
        val accent = if (c.urgent) Theme.amber else Theme.rx
        val row = linear(ctx, vertical = true).apply {
            background = shape(ctx, if (c.urgent) Theme.redTint else Theme.surface, 4f, if (c.urgent) Theme.amber else Theme.line, if (c.urgent) 2f else 1f)
            setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 10))
        }
        val who = if (c.mine) "You" else c.fromName
        row.addView(tv(ctx, "$who  ·  ${timeFormat.format(Date(c.tsMs))}${c.delivery?.let { "  ·  $it" } ?: ""}", 13f, Theme.textMuted), lp(MATCH, WRAP))
        row.addView(
            tv(ctx, c.text, 16f, accent).apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
                background = shape(ctx, if (c.urgent) Theme.redTint else Theme.rxTint, 14f, if (c.urgent) Theme.redText else Theme.rx, 1f)
            }, lp(WRAP, WRAP).m(0, dp(ctx, 4), 0, 0))
        return row
    }

    /**
     * Timeline row sortable by ts; renderTimeline always sets exactly one of voice or text.
     */
    private class Entry(val ts: Long, val voice: VoiceItem?, val text: ChatItem?)

    companion object {
        // Longest transmission shown on the on-air progress bar.
        private const val LIMIT_MS = 60000L
        // Timeline draws at most this many of the newest entries.
        private const val MAX_SHOWN = 50
    }
}
