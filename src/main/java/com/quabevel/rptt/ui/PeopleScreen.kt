/*
 * Builds the People tab once, with a header (title, an optional map button and an SOS button), a
 * subtitle and a scrolling column, and then refills that column each time render gets a UiState.
 * render first packs every shown value into a signature string and returns early when it matches
 * the last one, so repeated state pushes don't rebuild the views. Members of the active group come
 * first, followed by private threads whose peer is not a member. personRow builds each row, and
 * each row opens that peer's thread through the host. placeCall goes through host.service and
 * switches to tab 0 once the call is accepted.
 */
package com.quabevel.rptt.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quabevel.rptt.ChatItem
import com.quabevel.rptt.MapActivity
import com.quabevel.rptt.StatusSet
import com.quabevel.rptt.UiState
import com.quabevel.rptt.Util
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uniffi.ptt_ffi.FfiEdition
import uniffi.ptt_ffi.FfiMember
import uniffi.ptt_ffi.FfiMemberStatus
import uniffi.ptt_ffi.FfiRelayStatus
import uniffi.ptt_ffi.FfiRole
import uniffi.ptt_ffi.profileIsRadio

/**
 * People tab: the active channel roster with live status, plus conversations
 * (threads) that have no current channel member. Every row opens the 1:1
 * thread. Member rows come from the group roster.
 */
class PeopleScreen(private val host: Host) {
    val root: LinearLayout
    private val ctx = host.activity
    private val content = linear(ctx, true)
    /**
     * Signature of the last rendered state. The new signature always starts with "true" or
     * "false", so it never equals this initial empty value and the first render always builds.
     */
    private var sig = ""
    private val subtitle: TextView

    init {
        root = linear(ctx, true)
        root.setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), 0)
        val head = linear(ctx, false)
        head.gravity = Gravity.CENTER_VERTICAL
        head.addView(tv(ctx, "PEOPLE", 38f, Theme.text, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Map entry only where the map is allowed.
        if (mapAllowed(ctx)) {
            val mapBtn = button(ctx, "Map", BtnStyle.OUTLINE) { ctx.startActivity(Intent(ctx, MapActivity::class.java)) }
            mapBtn.contentDescription = "Team map"
            head.addView(mapBtn, m(lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 44)), 0, 0, dp(ctx, 8), 0))
        }
        head.addView(sosButton(host), lp(dp(ctx, 88), dp(ctx, 44)))
        root.addView(head, lp(MATCH, dp(ctx, 52)))
        subtitle = tv(ctx, "", 14f, Theme.textMuted)
        root.addView(subtitle, lp(MATCH, WRAP))

        val scroll = ScrollView(ctx)
        scroll.isVerticalScrollBarEnabled = false
        content.setPadding(0, dp(ctx, 10), 0, dp(ctx, 16))
        scroll.addView(content, MATCH, WRAP)
        // Zero height with weight 1 lets the scroll area fill whatever space is left below the
        // header and subtitle.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH, 0, 1f))
    }

    private class PrivThread(val peerHex: String, val last: ChatItem)

    fun render(s: UiState) {
        /**
         * The active group is found by comparing the hex of each group id with activeHex. When
         * none matches, the subtitle is blank and no member rows are drawn.
         */
        val active = s.groups.firstOrNull { Util.hex(it.id) == s.activeHex }
        setIfChanged(subtitle, if (active == null) "" else "In ${active.name}")
        val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        /**
         * Computed once per render and shared by every member row. Calling needs an enterprise
         * channel, a READY relay and no call already in progress.
         */
        val callable = active != null && active.edition == FfiEdition.ENTERPRISE && s.relayStatus == FfiRelayStatus.READY && s.call == null
        val sb = StringBuilder().append(callable)
        /**
         * Location time is reduced to whole minutes, so a new fix within the same minute does not
         * force a rebuild. Status enters as code@timestamp, and the talking flag is matched by
         * member name.
         */
        active?.members?.forEach { sb.append(';').append(Util.hex(it.device)).append(it.name).append(host.flows.isOnline(it)).append(it.role).append(s.talking[Util.hex(active.id)] == it.name).append(s.memberLocs[Util.hex(it.device)]?.let { ms -> ms / 60_000 }).append(it.status?.let { st -> "${st.code}@${st.timestamp}" }) }
        val threadsForSig = threadsOf(s)
        /**
         * Each thread contributes its peer, the timestamp of its last message and a hash of its
         * text.
         */
        threadsForSig.forEach { sb.append(';').append(it.peerHex).append(it.last.tsMs).append(it.last.text.hashCode()) }
        val newSig = sb.toString()
        if (newSig == sig) return
        sig = newSig
        /**
         * On any change the column is cleared and every row is rebuilt from scratch.
         */
        content.removeAllViews()

        /**
         * The user's own entry is kept in the signature but never drawn as a row.
         */
        val members = active?.members?.filter { !it.isSelf } ?: emptyList()
        /**
         * The empty state shows only when there are no other members and no private threads. The
         * invite button needs an active group to invite into.
         */
        if (members.isEmpty() && threadsForSig.isEmpty()) {
            val empty = tv(ctx, "No one else here yet. Invite people from Channels.", 16f, Theme.textMuted)
            empty.gravity = Gravity.CENTER
            empty.setPadding(dp(ctx, 24), dp(ctx, 48), dp(ctx, 24), dp(ctx, 16))
            content.addView(empty, lp(MATCH, WRAP))
            if (active != null) {
                val inv = button(ctx, "Invite people", BtnStyle.OUTLINE) { host.flows.showInvite(active) }
                content.addView(inv, m(lp(MATCH, WRAP), 0, dp(ctx, 8), 0, 0))
            }
            return
        }

        /**
         * Collects the device hex of each member row, so threads with these peers are not listed a
         * second time under Other conversations.
         */
        val channelHexes = mutableSetOf<String>()
        if (active != null) {
            val talker = s.talking[Util.hex(active.id)]
            // Online members first, then names (case-insensitive).
            for (m in members.sortedWith(
                compareByDescending<FfiMember> { host.flows.isOnline(it) }
                    .thenBy { it.name.lowercase() } // locale-ok: case-insensitive sort key
            )) {
                val hex = Util.hex(m.device)
                channelHexes += hex
                // A member with a matching thread gets its last message as the row subtitle and
                // time.
                val thread = threadsForSig.firstOrNull { it.peerHex == hex }
                content.addView(
                    personRow(m.name, hex, host.flows.isOnline(m), talker == m.name, m.role, m.lastSeenMs?.toLong(), thread?.last, timeFmt, s.memberLocs[hex], m.status, if (callable) ({ placeCall(hex) }) else null),
                    m(lp(MATCH, WRAP), 0, 0, 0, dp(ctx, 8)),
                )
            }
        }
        /**
         * These rows keep the newest-first order from threadsOf.
         */
        val others = threadsForSig.filter { it.peerHex !in channelHexes }
        if (others.isNotEmpty()) {
            content.addView(label(ctx, "Other conversations"), m(lp(WRAP, WRAP), 0, dp(ctx, 10), 0, dp(ctx, 8)))
            for (t in others) {
                // These peers are outside the channel, so they are drawn offline and not talking,
                // with the MEMBER role so no tag appears, and with no call button. Their last
                // message always supplies the time shown on the right.
                content.addView(personRow(peerName(s, t.peerHex), t.peerHex, false, false, FfiRole.MEMBER, null, t.last, timeFmt), m(lp(MATCH, WRAP), 0, 0, 0, dp(ctx, 8)))
            }
        }
    }

    private fun placeCall(hex: String) {
        // If the service is not bound yet, the user gets a toast and nothing is sent.
        val svc = host.service ?: run { host.toast("Not ready yet"); return }
        // An error string from the call request is shown as a toast. Otherwise the UI moves to tab
        // 0.
        svc.requestCall(hex) { err ->
            if (err != null) host.toast(err) else host.showTab(0)
        }
    }

    /**
     * A chat item counts as private when it has a peer and no group. The items are grouped per
     * peer, the last item in list order is kept for each, and the result is sorted newest first.
     * Example: x@10, y@20, x@30 gives [x (last at 30), y (last at 20)].
     */
    private fun threadsOf(s: UiState): List<PrivThread> =
        s.chat.filter { it.peerHex != null && it.groupHex == null }
            .groupBy { it.peerHex!! }
            .map { PrivThread(it.key, it.value.last()) }
            .sortedByDescending { it.last.tsMs }

    private fun personRow(
        name: String, hex: String, online: Boolean, talking: Boolean, role: FfiRole,
        lastSeen: Long?, last: ChatItem?, timeFmt: SimpleDateFormat,
        locMs: Long? = null, memberStatus: FfiMemberStatus? = null, onCall: (() -> Unit)? = null,
    ): View {
        val row = linear(ctx, false)
        row.gravity = Gravity.CENTER_VERTICAL
        row.background = ripple(shape(ctx, Theme.surface, 4f, Theme.line, 1f))
        row.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
        row.minimumHeight = dp(ctx, 64)

        val avWrap = android.widget.FrameLayout(ctx)
        avWrap.addView(avatar(ctx, name, 44), android.widget.FrameLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)))
        val dot = View(ctx)
        // An online peer gets a filled dot edged in the surface color. An offline peer gets a
        // hollow dot with a stronger outline.
        dot.background = oval(ctx, if (online) Theme.rx else Theme.surface, if (online) Theme.surface else Theme.lineStrong, 2f)
        val dotLp = android.widget.FrameLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14))
        dotLp.gravity = Gravity.END or Gravity.BOTTOM
        avWrap.addView(dot, dotLp)
        row.addView(avWrap, lp(dp(ctx, 44), dp(ctx, 44)))

        val body = linear(ctx, true)
        body.addView(tv(ctx, name, 17f, Theme.text).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, lp(MATCH, WRAP))
        // Every subtitle line is a single maxLines=1 ellipsized TextView, so
        // long bodies/names truncate instead of wrapping into variable-height rows.
        val sub: String
        val subColor: Int
        // Only the first true case is shown. For example, an online member with a thread shows the
        // message text and not "Online".
        when {
            last != null -> {
                sub = (if (last.mine) "You: " else "") + last.text
                subColor = Theme.textMuted
            }
            talking -> {
                sub = "Talking"
                subColor = Theme.rx
            }
            online -> {
                sub = "Online"
                subColor = Theme.rx
            }
            lastSeen != null -> {
                sub = "Last heard " + host.flows.formatAgo(System.currentTimeMillis(), lastSeen)
                subColor = Theme.textMuted
            }
            else -> {
                sub = "Not heard yet"
                subColor = Theme.textMuted
            }
        }
        body.addView(tv(ctx, sub, 13f, subColor).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, m(lp(MATCH, WRAP), 0, dp(ctx, 2), 0, 0))
        // Status line = latest broadcast status with its age; urgent colors amber.
        memberStatus?.let { st ->
            val urgent = StatusSet.isUrgent(st.code.toInt())
            // The timestamp is in seconds (an unsigned 32-bit value) and is multiplied by 1000 to
            // get the milliseconds that formatAgo expects.
            val age = host.flows.formatAgo(System.currentTimeMillis(), st.timestamp.toLong() * 1000L)
            body.addView(
                tv(ctx, "${st.label}  ·  $age", 13f, if (urgent) Theme.amber else Theme.rx).apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                },
                m(lp(MATCH, WRAP), 0, dp(ctx, 2), 0, 0),
            )
        }
        // Last seen location, shown with the age of the fix on a single line.
        locMs?.let { at ->
            body.addView(
                tv(ctx, "Last seen location " + host.flows.formatAgo(System.currentTimeMillis(), at), 12f, Theme.textMuted)
                    .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                m(lp(MATCH, WRAP), 0, dp(ctx, 1), 0, 0),
            )
        }
        // Weight 1 with zero width lets the text column take all the space the avatar and the
        // right-hand widgets leave.
        row.addView(body, m(lp(0, WRAP).apply { weight = 1f }, dp(ctx, 12), 0, dp(ctx, 8), 0))

        // At most one right-hand widget appears: talking beats the role tag, and the role tag
        // beats the message time.
        when {
            talking -> row.addView(tv(ctx, "TALKING", 11f, Theme.rx), lp(WRAP, WRAP))
            role != FfiRole.MEMBER -> {
                // Any role other than MEMBER or SUPERVISOR is labelled DISPATCHER.
                val tag = tv(ctx, if (role == FfiRole.SUPERVISOR) "SUPERVISOR" else "DISPATCHER", 10f, Theme.textMuted)
                tag.setPadding(dp(ctx, 5), dp(ctx, 2), dp(ctx, 5), dp(ctx, 2))
                tag.background = shape(ctx, 0, 2f, Theme.lineStrong, 1f)
                row.addView(tag, lp(WRAP, WRAP))
            }
            last != null -> row.addView(tv(ctx, timeFmt.format(Date(last.tsMs)), 12f, Theme.textMuted), lp(WRAP, WRAP))
        }

        // Call action (enterprise channels): a sibling Button - clicks on it
        // never reach the row click, so it cannot also open the thread.
        if (onCall != null) {
            val callBtn = button(ctx, "Call", BtnStyle.OUTLINE) { onCall() }
            callBtn.minHeight = dp(ctx, 40)
            callBtn.setPadding(dp(ctx, 12), dp(ctx, 4), dp(ctx, 12), dp(ctx, 4))
            row.addView(callBtn, m(lp(WRAP, dp(ctx, 40)), dp(ctx, 8), 0, 0, 0))
        }
        // A tap anywhere else on the row opens the 1:1 thread, passing the peer's hex and the
        // display name.
        row.setOnClickListener { host.openThread(hex, name) }
        return row
    }
}

/*
 * Answers per-peer questions from the shared UiState: which name to show, which messages form the
 * private thread, and whether this device may show the map. Peers are matched by comparing
 * Util.hex of each member's device bytes with the given string.
 */

// Resolves a peer's display name from group membership first, then from received private messages.
fun peerName(s: UiState, peerHex: String): String {
    // The first matching member in any group wins over any name taken from chat.
    for (group in s.groups) {
        for (member in group.members) {
            if (Util.hex(member.device) == peerHex) {
                return member.name
            }
        }
    }
    for (item in s.chat) {
        // Own messages are skipped, so only a name on a message the peer sent is used.
        if (item.groupHex == null && item.peerHex == peerHex && !item.mine) {
            return item.fromName
        }
    }
    return "Unknown"
}

// The private (non-group) conversation with one peer.
fun privateItems(s: UiState, peerHex: String): List<ChatItem> =
    s.chat.filter { it.groupHex == null && it.peerHex == peerHex }

// The map needs at least 300dp on the smallest side and is never offered on radio devices.
fun mapAllowed(ctx: Context): Boolean {
    if (ctx.resources.configuration.smallestScreenWidthDp < 300) {
        return false
    }
    return try {
        !profileIsRadio(Build.MANUFACTURER ?: "", Build.MODEL ?: "", emptyList())
    } catch (e: Exception) {
        false
    }
}
