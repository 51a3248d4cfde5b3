/*
 * Builds and refreshes the Channels tab out of plain Android views created in code. The
 * constructor lays out a fixed header with the title and the host's SOS button, and puts a
 * scrolling content column below it. After that, render() is the only entry point: it compares a
 * text signature of the UiState with the last one, and only when the two differ does it clear the
 * column and rebuild it through build() and groupRow(). Taps and menus call out to host.flows and
 * host.service, so their effects come back to this screen as a new UiState passed to render().
 */
package com.quabevel.rptt.ui

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.quabevel.rptt.InviteActivity
import com.quabevel.rptt.R
import com.quabevel.rptt.UiState
import com.quabevel.rptt.Util
import uniffi.ptt_ffi.FfiGroup

/** The Channels tab: group list, new/join, the secondary-channel switch, and
 *  the org / pending / connect-to-company card.
 *
 *  Every row is recreated from state on each rebuild. */
class ChannelsScreen(private val host: Host) {
  /**
   * Every view, every dp conversion and the InviteActivity intent use the host's activity as their
   * context.
   */
  private val ctx = host.activity
  /**
   * root is the view the host attaches. It holds the header and the scroller, and render() never
   * clears it.
   */
  val root = linear(ctx, vertical = true).apply { setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), 0) }
  /**
   * content is the only container that gets rebuilt, and build() empties it before adding
   * anything.
   */
  private val content = linear(ctx, vertical = true)
  /** What `build()` actually depends on. render() only rebuilds the rows when this
   *  changes. */
  private var sig = ""

  init {
    // Header: the title and the SOS button.
    root.addView(linear(ctx, vertical = false).apply {
      gravity = Gravity.CENTER_VERTICAL
      // A width of 0 with weight 1 gives the title whatever space the fixed 88dp SOS button
      // leaves.
      addView(tv(ctx, "CHANNELS", 38f, Theme.text, true),
        LinearLayout.LayoutParams(0, WRAP, 1f))
      addView(sosButton(host), lp(dp(ctx, 88), dp(ctx, 44)))
    }, lp(MATCH, dp(ctx, 52)))
    // The scroller gets height 0 and weight 1, so it fills everything under the 52dp header and
    // only the channel list scrolls.
    root.addView(ScrollView(ctx).apply {
      isVerticalScrollBarEnabled = false
      content.setPadding(0, dp(ctx, 8), 0, dp(ctx, 16))
      addView(content, MATCH, WRAP)
    }, LinearLayout.LayoutParams(MATCH, 0, 1f))
  }

  /**
   * Call this on every state update. It stays cheap when nothing the rows show has changed.
   */
  fun render(s: UiState) {
    // The signature covers everything that changes the rows.
    val sig = buildString {
      // Top-level fields are joined with '|', then each channel adds a ';' segment. If only one
      // channel's talker changes, only that segment changes, but the whole list is still rebuilt.
      // Any new value that build() or groupRow() reads must also be appended here, or a change to
      // it alone will not redraw.
      append(s.activeHex).append('|').append(s.unheard).append('|')
        .append(s.orgName).append('|').append(s.enrollPending)
        .append('|').append(s.ready).append('|')
        // The waiting-for-approval card names who added you.
        .append(s.waitingApproval?.invitedBy).append('|').append(s.inviteAllowed)
      // Every channel's own content, not just the list of ids.
      for (g in s.groups) append(';').append(Util.hex(g.id)).append(g.name)
        .append(g.secondary).append(g.scanned).append(g.priority)
        .append(host.flows.onlineCount(g)).append(g.members.size)
        .append(s.talking[Util.hex(g.id)].orEmpty())
    }
    // An unchanged signature keeps the existing views and their listeners, which still hold the
    // groups from the state that built them.
    if (sig == this.sig) return
    this.sig = sig
    build(s)
  }

  private fun build(s: UiState) {
    // Removing every child throws away the old rows together with the click listeners that
    // captured the previous groups.
    content.removeAllViews()

    // New channel / Join a channel: the two ways to add one.
    content.addView(linear(ctx, vertical = false).apply {
      addView(button(ctx, "New channel", BtnStyle.PRIMARY, { host.flows.askCreate() }),
        m(lpw(dp(ctx, 52)), 0, 0, dp(ctx, 6), 0))
      addView(button(ctx, "Join", BtnStyle.OUTLINE, { host.flows.askJoin(null) }),
        m(lpw(dp(ctx, 52)), dp(ctx, 6), 0, 0, 0))
    }, lp(MATCH, WRAP))

    // Secondary control. With fewer than two channels it only shows a hint and
    // a disabled-looking switch.
    val sec = s.groups.firstOrNull { it.secondary }
    // With a single channel, multi is false: the row shows the 14sp muted hint, the switch only
    // looks disabled, and no listeners are attached below.
    val multi = s.groups.size >= 2
    content.addView(linear(ctx, vertical = false).apply {
      gravity = Gravity.CENTER_VERTICAL
      background = ripple(shape(ctx, Theme.surface, 4f, Theme.line, 1f))
      setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
      addView(linear(ctx, vertical = true).apply {
        addView(label(ctx, "Also listen to"), lp(WRAP, WRAP))
        // The secondary's name, "None", or a hint when there is only one channel.
        val name = when {
          !multi -> "Add a second channel to hear two at once"
          sec != null -> sec.name
          else -> "None"
        }
        addView(tv(ctx, name, if (multi) 20f else 14f,
          if (sec != null) Theme.rx else Theme.textMuted, bold = multi),
          m(lp(MATCH, WRAP), 0, dp(ctx, 2), 0, 0))
      }, LinearLayout.LayoutParams(0, WRAP, 1f))
      // The switch is on when any group is flagged secondary; firstOrNull means only the first
      // flagged group is named.
      val sw = ToggleSwitch(ctx).apply {
        checked = sec != null
        enabledLook = multi
      }
      addView(sw, lp(WRAP, WRAP))
      // Listeners exist only with two or more channels, so the single-channel row cannot be
      // tapped.
      if (multi) {
        // The whole row opens the picker. The switch turns an active secondary
        // off directly; turning it on goes through the picker.
        setOnClickListener { host.flows.pickSecondary() }
        sw.setOnClickListener {
          // Passing null clears the secondary channel. A non-null error from the callback is
          // toasted, and if the service is null the tap does nothing.
          if (sec != null) { host.service?.setSecondaryGroup(null) { e -> if (e != null) host.toast(e) } }
          else host.flows.pickSecondary()
        }
      }
    }, m(lp(MATCH, WRAP), 0, dp(ctx, 12), 0, 0))

    content.addView(label(ctx, "Your channels"),
      m(lp(WRAP, WRAP), 0, dp(ctx, 18), 0, dp(ctx, 8)))

    // For an empty list the hint is shown and the forEachIndexed below adds nothing.
    if (s.groups.isEmpty())
      content.addView(tv(ctx, "No channels yet. Start one or join with an invite.", 15f, Theme.textMuted),
        lp(MATCH, WRAP))
    // The index feeds the row number, so the first channel shows "01".
    s.groups.forEachIndexed { i, g -> content.addView(groupRow(i, g, s), m(lp(MATCH, WRAP), 0, 0, 0, dp(ctx, 8))) }

    // One organization card, with a state that matches what you can do about the org.
    val org = s.orgName
    content.addView(linear(ctx, vertical = true).apply {
      setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16))
      val waiting = s.waitingApproval
      // The order decides the card: waiting approval beats plain membership, and enrollPending is
      // checked only when orgName is null, so an org name plus a pending flag still shows "Managed
      // by".
      when {
        org != null && waiting != null -> {
          // A managed device that hasn't been approved yet; names who added it.
          background = shape(ctx, 0, 4f, Theme.amber, 1.5f, true)
          addView(tv(ctx, "Waiting for approval", 17f, Theme.amber), lp(MATCH, WRAP))
          // An empty invitedBy falls back to "You joined <org>."
          val who = if (waiting.invitedBy.isNotEmpty()) "${waiting.invitedBy} added you to " else "You joined "
          addView(tv(ctx, "$who$org. An admin must approve you before you can hear or talk. Ask your admin or dispatcher.",
            13f, Theme.textMuted), m(lp(MATCH, WRAP), 0, dp(ctx, 2), 0, 0))
        }
        org != null -> {
          background = shape(ctx, Theme.surface, 4f, Theme.line, 1f)
          addView(tv(ctx, "Managed by $org", 17f, Theme.text), lp(MATCH, WRAP))
          addView(tv(ctx, "This device is connected to your organization.", 13f, Theme.textMuted), m(lp(MATCH, WRAP), 0, dp(ctx, 2), 0, 0))
          // Only someone allowed to add coworkers gets the invite button.
          if (s.inviteAllowed) {
            addView(button(ctx, "Add a coworker", BtnStyle.OUTLINE, {
              ctx.startActivity(Intent(ctx, InviteActivity::class.java))
            }), m(lp(MATCH, dp(ctx, 48)), 0, dp(ctx, 12), 0, 0))
          }
        }
        // Enrollment sent, waiting for the server to accept this device.
        s.enrollPending -> {
          background = shape(ctx, 0, 4f, Theme.amber, 1.5f, true)
          addView(tv(ctx, "Connecting to your organization...", 17f, Theme.amber), lp(MATCH, WRAP))
          addView(tv(ctx, "Waiting for the server to accept this device.", 13f, Theme.textMuted), m(lp(MATCH, WRAP), 0, dp(ctx, 2), 0, 0))
        }
        else -> {
          // Tapping the card opens the enrollment flow.
          background = ripple(shape(ctx, 0, 4f, Theme.lineStrong, 1.5f, true))
          addView(tv(ctx, "Join my company (work QR)", 17f, Theme.text), lp(MATCH, WRAP))
          addView(tv(ctx, "Scan the QR code from your admin", 13f, Theme.textMuted), m(lp(MATCH, WRAP), 0, dp(ctx, 2), 0, 0))
          // Only this last card state is clickable; the other three have no listener.
          setOnClickListener { host.flows.askEnroll() }
        }
      }
    }, m(lp(MATCH, WRAP), 0, dp(ctx, 10), 0, 0))
  }

  private fun groupRow(i: Int, g: FfiGroup, s: UiState): View {
    val hex = Util.hex(g.id)
    // The row is active when its hex id equals activeHex, the same string used for the unheard and
    // talking lookups.
    val active = hex == s.activeHex
    return linear(ctx, vertical = false).apply {
      gravity = Gravity.CENTER_VERTICAL
      // The active row gets the raised surface and a thicker red border; every other row gets the
      // plain line border.
      background = ripple(shape(ctx, if (active) Theme.surfaceRaised else Theme.surface, 4f,
        if (active) Theme.red else Theme.line, if (active) 1.5f else 1f))
      setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 4), dp(ctx, 10))   // right inset for the ⋯
      minimumHeight = dp(ctx, 64)
      // %02d pads with a leading zero: the ninth row shows "09", while the tenth shows "10" and is
      // not cut off.
      addView(tv(ctx, "%02d".format(i + 1), 28f, Theme.textMuted, bold = true), lp(dp(ctx, 40), WRAP))
      addView(linear(ctx, vertical = true).apply {
        val nameV = tv(ctx, up(g.name), 26f, Theme.text, bold = true)
        // A long name ends with an ellipsis on one line instead of growing the row.
        nameV.maxLines = 1; nameV.ellipsize = android.text.TextUtils.TruncateAt.END
        addView(nameV, lp(MATCH, WRAP))
        // Who owns the channel.
        val edition = when (g.edition) {
          uniffi.ptt_ffi.FfiEdition.ENTERPRISE -> "Managed by " + (s.orgName ?: "your organization")
          uniffi.ptt_ffi.FfiEdition.KIT -> "Relief Kit"
          uniffi.ptt_ffi.FfiEdition.CONSUMER -> "Private"
        }
        // For example, 3 of 5 members online on a consumer group reads "3 of 5 online  ·
        // Private".
        addView(tv(ctx, "${host.flows.onlineCount(g)} of ${g.members.size} online  ·  $edition", 13f, Theme.textMuted),
          m(lp(MATCH, WRAP), 0, dp(ctx, 2), 0, 0))
      }, LinearLayout.LayoutParams(0, WRAP, 1f))
      // Status column: selected / also listening, priority / scanning, missed, talking.
      addView(linear(ctx, vertical = true).apply {
        gravity = Gravity.END
        val talking = s.talking[hex]
        // SELECTED and "Also listening" never show together; an active row shows only SELECTED.
        when {
          active -> addView(tv(ctx, "SELECTED", 11f, Color.WHITE).apply {
            letterSpacing = 0.08f
            setPadding(dp(ctx, 6), dp(ctx, 2), dp(ctx, 6), dp(ctx, 2))
            background = shape(ctx, Theme.red, 2f)
          }, lp(WRAP, WRAP))
          g.secondary -> addView(tv(ctx, "Also listening", 12f, Theme.rx), lp(WRAP, WRAP))
        }
        when {
          g.priority -> addView(tv(ctx, "★ Priority", 12f, Theme.amber), m(lp(WRAP, WRAP), 0, dp(ctx, 2), 0, 0))
          g.scanned && !active -> addView(tv(ctx, "Scanning", 12f, Theme.rx), m(lp(WRAP, WRAP), 0, dp(ctx, 2), 0, 0))
        }
        // A channel with no entry in unheard counts as 0, so it shows no missed label.
        val missed = s.unheard[hex] ?: 0
        if (missed > 0)
          addView(tv(ctx, "$missed missed", 12f, Theme.amber), m(lp(WRAP, WRAP), 0, dp(ctx, 2), 0, 0))
        if (talking != null) {
          val tvTalk = tv(ctx, "$talking talking", 13f, Theme.rx)
          tvTalk.maxLines = 1; tvTalk.ellipsize = android.text.TextUtils.TruncateAt.END
          addView(tvTalk, m(lp(WRAP, WRAP), 0, dp(ctx, 4), 0, 0))
        }
      }, m(lp(WRAP, WRAP), dp(ctx, 6), 0, 0, 0))
      // Options button; a long press on the row opens the same menu.
      addView(roundIconButton(ctx, R.drawable.ic_more, 44, 0, Theme.textMuted,
        "Options for ${g.name}",
        { host.flows.channelMenu(g) }), lp(dp(ctx, 44), dp(ctx, 44)))
      // The tab switches even when the service is null and the active group is not set.
      setOnClickListener {
        // Tapping a row makes it the channel you talk on.
        host.service?.setActiveGroup(hex)
        host.showTab(0)
      }
      // Returning true consumes the long press, so the row's click listener does not also fire.
      setOnLongClickListener { host.flows.channelMenu(g); true }
    }
  }

}
