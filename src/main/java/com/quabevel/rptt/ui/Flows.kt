/*
 * The channel dialogs the screens open through host.flows: write a text, pick a status, create,
 * join or enroll, pick the channel to also listen to, a channel's menu, its invite and the roll
 * call's results. Each one is an AirDialog over a PttService method; errors come back through the
 * method's callback and are toasted. The three helpers at the end (onlineCount, isOnline,
 * formatAgo) read members and times the same way on every screen.
 */
package com.quabevel.rptt.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.Gravity
import android.widget.ImageView
import com.quabevel.rptt.StatusSet
import com.quabevel.rptt.Util
import uniffi.ptt_ffi.FfiGroup
import uniffi.ptt_ffi.FfiLocationMode
import uniffi.ptt_ffi.FfiMember

class Flows(private val host: Host) {
    private val ctx: Activity get() = host.activity

    companion object {
        /** A member heard from within this long counts as online (the core's own window). */
        const val ONLINE_MS = 90_000L
    }

    /** Toasts an error, or runs [ok] on success. */
    private fun done(ok: () -> Unit = {}): (String?) -> Unit = { err -> if (err != null) host.toast(err) else ok() }

    /** A tappable text row in a list sheet. */
    private fun row(text: String, color: Int = Theme.text, onClick: () -> Unit) =
        tv(ctx, text, 17f, color).apply {
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(ctx, 52)
            background = ripple(shape(ctx, 0))
            setOnClickListener { onClick() }
        }

    /** A sheet of rows; each row closes the sheet before its action. */
    private fun sheet(title: String, rows: List<Pair<String, () -> Unit>>) {
        val list = linear(ctx, true)
        var dlg: Dialog? = null
        rows.forEach { (text, action) -> list.addView(row(text) { dlg?.dismiss(); action() }, lp(MATCH, WRAP)) }
        dlg = AirDialog(ctx).title(title).view(list).negative("Close").show()
    }

    /** Text message to the active channel. */
    fun compose() {
        val svc = host.service ?: return host.toast("Not ready yet")
        val input = inputField(ctx, "Message", multiline = true)
        AirDialog(ctx).title("Message").view(input).keyboard(true).negative()
            .positive("Send") {
                val text = input.text.toString().trim()
                if (text.isNotEmpty()) svc.sendText(text, done())
            }.show()
    }

    /** Quick status to the active channel; urgent ones in red. */
    fun pickStatus() {
        val svc = host.service ?: return host.toast("Not ready yet")
        val list = linear(ctx, true)
        var dlg: Dialog? = null
        StatusSet.statuses.forEach { (code, name) ->
            list.addView(row(name, if (StatusSet.isUrgent(code)) Theme.redText else Theme.text) {
                dlg?.dismiss()
                svc.sendStatus(code, done())
            }, lp(MATCH, WRAP))
        }
        dlg = AirDialog(ctx).title("Status").view(list).negative().show()
    }

    /** New channel: a name and whether it reaches further over the mesh. */
    fun askCreate() {
        val svc = host.service ?: return host.toast("Not ready yet")
        val body = linear(ctx, true)
        val name = inputField(ctx, "Channel name")
        body.addView(name, lp(MATCH, WRAP))
        val reach = ToggleSwitch(ctx)
        body.addView(linear(ctx, false).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "Extended reach (phones relay for each other)", 15f, Theme.text), lpw())
            addView(reach)
            setOnClickListener { reach.checked = !reach.checked }
        }, m(lp(MATCH, WRAP), 0, dp(ctx, 12), 0, 0))
        AirDialog(ctx).title("New channel").view(body).keyboard(true).negative()
            .positive("Create") {
                val n = name.text.toString().trim()
                if (n.isEmpty()) host.toast("Give the channel a name")
                else svc.createGroup(n, reach.checked, done { host.showTab(0) })
            }.show()
    }

    /** Join from an invite link; without one, paste it or scan its QR code. */
    fun askJoin(link: String?) {
        val svc = host.service ?: return host.toast("Not ready yet")
        if (link != null) return svc.join(link, done { host.showTab(0) })
        val input = inputField(ctx, "rptt://join#…")
        AirDialog(ctx).title("Join a channel").message("Paste the invite link, or scan its QR code.")
            .view(input).keyboard(true)
            .neutral("Scan QR") { QrScanActivity.launch(ctx) }
            .negative()
            .positive("Join") { input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { askJoin(it) } }
            .show()
    }

    /** Join my company: a work link pasted or scanned. */
    fun askEnroll() {
        val svc = host.service ?: return host.toast("Not ready yet")
        val input = inputField(ctx, "rptt://enroll#…")
        AirDialog(ctx).title("Join my company").message("Scan the work QR code your company gave you, or paste its link.")
            .view(input).keyboard(true)
            .neutral("Scan QR") { QrScanActivity.launch(ctx) }
            .negative()
            .positive("Join") {
                input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { svc.enroll(it, done { host.toast("Joining your company…") }) }
            }.show()
    }

    /** The channel to also listen to besides the active one. */
    fun pickSecondary() {
        val svc = host.service ?: return host.toast("Not ready yet")
        val others = host.state.groups.filter { !it.active }
        if (others.isEmpty()) return host.toast("Join a second channel first")
        sheet("Also listen to", others.map { g -> g.name to { svc.setSecondaryGroup(Util.hex(g.id), done()) } } +
            ("Nothing else" to { svc.setSecondaryGroup(null, done()) }))
    }

    /** A channel's menu: priority, scan, roll call, location sharing, invite, leave. */
    fun channelMenu(g: FfiGroup) {
        val svc = host.service ?: return host.toast("Not ready yet")
        val hex = Util.hex(g.id)
        sheet(g.name, listOf(
            (if (g.priority) "Remove priority" else "Make priority") to { svc.setPriorityGroup(if (g.priority) null else hex) },
            (if (g.scanned) "Stop scanning" else "Scan this channel") to { svc.setScan(hex, !g.scanned) },
            "Start roll call" to { svc.setActiveGroup(hex); svc.startRollCall(done { host.toast("Roll call started") }) },
            "Location sharing" to { pickLocationMode(hex) },
            "Invite people" to { showInvite(g) },
            "Leave channel" to {
                AirDialog(ctx).title("Leave ${g.name}?").message("You stop hearing this channel until someone invites you again.")
                    .negative().positive("Leave") { svc.leaveGroup(hex, done()) }.show()
            },
        ))
    }

    private fun pickLocationMode(hex: String) {
        val svc = host.service ?: return
        sheet("Share my location", listOf<Pair<String, () -> Unit>>("Channel default" to { svc.setUserLocationMode(hex, null) }) +
            FfiLocationMode.values().map { mode -> locationModeLabel(mode) to { svc.setUserLocationMode(hex, mode) } })
    }

    /** The channel's invite link as a QR code and as text to share. */
    fun showInvite(g: FfiGroup) {
        val svc = host.service ?: return host.toast("Not ready yet")
        svc.inviteLink(Util.hex(g.id)) { link ->
            val body = linear(ctx, true).apply { gravity = Gravity.CENTER_HORIZONTAL }
            QrCode.bitmap(link, dp(ctx, 240))?.let { bmp ->
                body.addView(ImageView(ctx).apply { setImageBitmap(bmp) }, lp(dp(ctx, 240), dp(ctx, 240)))
            }
            body.addView(tv(ctx, link, 12f, Theme.textMuted).apply { setTextIsSelectable(true) },
                m(lp(MATCH, WRAP), 0, dp(ctx, 10), 0, 0))
            AirDialog(ctx).title("Invite to ${g.name}").message("Let them scan this code, or send them the link.")
                .view(body).negative("Close")
                .positive("Share link") {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                    ctx.startActivity(Intent.createChooser(send, "Invite to ${g.name}"))
                }.show()
        }
    }

    /** Who answered my roll call, and who is still missing. */
    fun rollCallResults() {
        val rc = host.state.myRollCall ?: return host.toast("No roll call running")
        val body = linear(ctx, true)
        body.addView(label(ctx, "Answered (${rc.answered.size})"), lp(MATCH, WRAP))
        body.addView(tv(ctx, rc.answered.joinToString("\n") { it.name }.ifEmpty { "Nobody yet" }, 16f, Theme.text),
            m(lp(MATCH, WRAP), 0, dp(ctx, 4), 0, dp(ctx, 12)))
        body.addView(label(ctx, "Missing (${rc.missing.size})", Theme.redText), lp(MATCH, WRAP))
        body.addView(tv(ctx, rc.missing.joinToString("\n") { it.name }.ifEmpty { "Nobody" }, 16f, Theme.text),
            m(lp(MATCH, WRAP), 0, dp(ctx, 4), 0, 0))
        AirDialog(ctx).title("Roll call").view(body).negative("Close").show()
    }

    /** Members of [g] online now, this device included. */
    fun onlineCount(g: FfiGroup): Int = g.members.count { isOnline(it) }

    /** This device, or a member heard from within [ONLINE_MS]. */
    fun isOnline(m: FfiMember): Boolean =
        m.isSelf || m.lastSeenMs?.let { System.currentTimeMillis() - it.toLong() <= ONLINE_MS } == true

    /** "just now", "5 min ago", "3 h ago", "2 d ago". */
    fun formatAgo(nowMs: Long, thenMs: Long): String {
        val min = (nowMs - thenMs).coerceAtLeast(0) / 60_000
        return when {
            min < 1 -> "just now"
            min < 60 -> "$min min ago"
            min < 48 * 60 -> "${min / 60} h ago"
            else -> "${min / (24 * 60)} d ago"
        }
    }
}
