/*
 * Admin screen that asks the bound PttService for a one-time join code and shows it as a QR code
 * with a countdown and a share link. onCreate draws the waiting screen and binds the service. The
 * connection then registers onRelay as the invite sink, loads the enterprise channels and calls
 * makeCode. Relay replies reach onRelay, which moves phase through InviteFlow.parse, and every
 * change ends in render, which rebuilds the body from phase and the fields. A one-second ticker
 * updates the countdown, and any code still showing is cancelled when it is replaced or when the
 * screen closes.
 */
package com.quabevel.rptt

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quabevel.rptt.InviteFlow.Phase
import com.quabevel.rptt.ui.BtnStyle
import com.quabevel.rptt.ui.MATCH
import com.quabevel.rptt.ui.QrCode
import com.quabevel.rptt.ui.Theme
import com.quabevel.rptt.ui.ToggleSwitch
import com.quabevel.rptt.ui.WRAP
import com.quabevel.rptt.ui.button
import com.quabevel.rptt.ui.dp
import com.quabevel.rptt.ui.label
import com.quabevel.rptt.ui.linear
import com.quabevel.rptt.ui.lp
import com.quabevel.rptt.ui.m
import com.quabevel.rptt.ui.ripple
import com.quabevel.rptt.ui.roundIconButton
import com.quabevel.rptt.ui.shape
import com.quabevel.rptt.ui.tv
import org.json.JSONObject
import uniffi.ptt_ffi.FfiEdition
import uniffi.ptt_ffi.FfiRelayStatus

// The admin side: make a one-time code and show it as a QR for another phone
// to scan, or as a share-sheet link.
class InviteActivity : Activity() {

    /**
     * Null until the binding connects and again after a disconnect, so every use goes through ?.
     * or an early return.
     */
    private var service: PttService? = null

    private val main = Handler(Looper.getMainLooper())
    private val conn = object : ServiceConnection {
        // The sink is set before makeCode so the reply to the first request already has a handler.
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val s = (binder as PttService.LocalBinder).getService()
            service = s
            s.setInviteSink { onRelay(it) }
            loadChannels(s)
            makeCode()
        }
        override fun onServiceDisconnected(name: ComponentName) { service = null }
    }

    /**
     * render empties and refills body on every call; nothing outside render keeps a child view
     * except countdown.
     */
    private lateinit var body: LinearLayout
    /**
     * Points at the countdown view only while the SHOWING layout is on screen; render resets it to
     * null, so the ticker writes nowhere in other phases.
     */
    private var countdown: TextView? = null

    /**
     * LinkedHashMap keeps the order of uiState.groups, so the switch rows and the requested id
     * list follow that order.
     */
    private val channels = LinkedHashMap<String, String>() // hex id -> name, enterprise only
    /**
     * Ids whose switch is on; always a subset of the keys in channels.
     */
    private val ticked = HashSet<String>()

    private var phase = Phase.WAITING
    private var requestId: String? = null
    private val sent = HashSet<String>() // everything we asked, so a code for an older ask can be cancelled
    /**
     * Zero means no live code; it is zeroed on expiry, on join and before each new request.
     */
    private var codeId = 0L
    private var link = ""
    private var expiresMs = 0L
    private var joinedName = ""
    private var joinedPending = true
    private var problem = ""

    // Repaints the countdown without asking the server anything.
    private val ticker = object : Runnable {
        // Reposts itself every second until onDestroy clears the handler. For example, with
        // expiresMs 90 s ahead, the text updates 90 times and then phase becomes EXPIRED.
        override fun run() {
            if (phase == Phase.SHOWING) {
                if (System.currentTimeMillis() >= expiresMs) {
                    phase = Phase.EXPIRED; codeId = 0
                    render()
                } else countdown?.text = countdownText()
            }
            main.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen awake while the code is displayed.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = linear(this, vertical = true).apply {
            setBackgroundColor(Theme.bg); setPadding(dp(12), dp(8), dp(12), 0)
        }
        root.addView(linear(this, false).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(roundIconButton(this@InviteActivity, R.drawable.ic_chevron_left, 48, desc = "Back") { finish() },
                lp(dp(48), dp(48)))
            addView(tv(this@InviteActivity, "ADD A COWORKER", 30f, Theme.text, true),
                m(LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f), dp(10), 0, 0, 0))
        }, lp(MATCH, dp(56)))

        body = linear(this, vertical = true).apply { setPadding(dp(4), dp(8), dp(4), dp(24)) }
        root.addView(ScrollView(this).apply { addView(body, FrameLayout.LayoutParams(MATCH, WRAP)) }, LinearLayout.LayoutParams(MATCH, 0, 1f))
        setContentView(root)

        // Draws the waiting screen before the service binds; the org line is blank until then.
        render()
        bindService(Intent(this, PttService::class.java), conn, BIND_AUTO_CREATE)
        main.post(ticker)
    }

    override fun onDestroy() {
        // A null token drops every pending post, both the ticker and any 15-second timeout.
        main.removeCallbacksAndMessages(null)
        service?.let {
            // Cancels only a code still on screen; expired or used codes already have codeId 0.
            if (phase == Phase.SHOWING) it.cancelInvite(codeId)
            it.setInviteSink(null)
        }
        // unbindService throws IllegalArgumentException when nothing is bound, which is ignored
        // here.
        try { unbindService(conn) } catch (_: IllegalArgumentException) {}
        super.onDestroy()
    }

    private fun loadChannels(s: PttService) {
        channels.clear()
        s.uiState.groups.filter { it.edition == FfiEdition.ENTERPRISE }
            .forEach { channels[Util.hex(it.id)] = it.name }
        // Every channel starts switched on, and each reconnect resets the choices.
        ticked.clear(); ticked.addAll(channels.keys)
    }

    private fun online(): Boolean = service?.uiState?.relayStatus == FfiRelayStatus.READY

    private fun makeCode() {
        val s = service ?: return
        // Cancels the code being shown before asking for a new one, so the old QR stops working.
        if (phase == Phase.SHOWING) s.cancelInvite(codeId)
        codeId = 0; link = ""

        if (!online()) { phase = Phase.OFFLINE; render(); return }
        // NO_CHANNEL applies only when enterprise channels exist and none is ticked. With no
        // channels at all, the request goes out with an empty list.
        if (channels.isNotEmpty() && ticked.isEmpty()) { phase = Phase.NO_CHANNEL; render(); return }

        phase = Phase.WAITING; render()
        // While this is null, any successful code reply whose client_id is in sent gets cancelled
        // in onRelay.
        requestId = null
        s.requestInvite(channels.keys.filter { it in ticked }) { clientId ->
            requestId = clientId
            if (clientId == null) { problem = "This phone is not connected to your company yet."; phase = Phase.REFUSED; render(); return@requestInvite }
            // Recorded so that a late code for this ask can be cancelled once a newer ask replaces
            // it.
            sent.add(clientId)
            // If no answer arrives within 15 seconds, show an error instead of
            // leaving "Making a code..." on screen forever.
            main.postDelayed({
                // The requestId check makes a timeout from an older ask do nothing once a newer
                // ask has started. It also does nothing if any answer arrived.
                if (phase == Phase.WAITING && requestId == clientId) {
                    problem = "No answer from the server. Check your connection and try again."
                    phase = Phase.REFUSED; render()
                }
            }, 15_000)
        }
    }

    // Handles invite messages coming from the relay.
    internal fun onRelay(m: JSONObject) {
        // A code for an ask that is no longer current is cancelled, so only
        // one code is valid at a time.
        val cid = m.optString("client_id")
        // Example: ask A goes out, then a channel toggle starts ask B, so requestId is B. A code
        // reply for A then has cid A, which is in sent and differs from B, so its id is cancelled
        // and the screen is not touched.
        if (m.optString("t") == "invite" && m.optBoolean("ok") && cid in sent && cid != requestId) {
            service?.cancelInvite(m.optLong("id")); return
        }
        // parse is given the current request and code ids. A null result means the message is
        // ignored and there is no repaint.
        when (val a = InviteFlow.parse(m, requestId, codeId)) {
            is InviteFlow.Answer.Code -> {
                codeId = a.id; link = a.link; expiresMs = a.expiresMs
                phase = Phase.SHOWING
            }
            is InviteFlow.Answer.Refused -> { problem = a.message; phase = Phase.REFUSED }
            is InviteFlow.Answer.Joined -> {
                // The code has been used, so codeId is cleared the same way as on expiry.
                joinedName = a.name; joinedPending = a.pending; codeId = 0
                phase = Phase.JOINED
            }
            null -> return
        }
        render()
    }

    private fun countdownText(): String {
        val left = InviteFlow.timeLeft(expiresMs - System.currentTimeMillis())
        // The approval note shows when the service is missing or reports true; it is left out only
        // on an explicit false.
        val pending = if (service?.inviteNeedsApproval() != false) " \u00b7 an admin approves them" else ""
        return "Works once \u00b7 $left left$pending"
    }

    private fun render() {
        // Clears countdown along with the views, so the ticker never updates a detached view.
        body.removeAllViews(); countdown = null

        val org = service?.uiState?.orgName.orEmpty()
        if (org.isNotEmpty()) body.addView(tv(this, org, 15f, Theme.textMuted), lp(MATCH, WRAP))

        when (phase) {
            Phase.WAITING -> message("Making a code\u2026", Theme.textMuted)
            Phase.OFFLINE -> {
                message("Needs internet. Connect to mobile data or Wi-Fi, then try again.", Theme.amber)
                body.addView(button("Try again", BtnStyle.PRIMARY) { makeCode() }, m(lp(MATCH, dp(52)), 0, dp(16), 0, 0))
            }
            Phase.NO_CHANNEL -> message("Tick at least one channel below.", Theme.amber)
            Phase.REFUSED -> {
                message(problem, Theme.amber)
                body.addView(button("Try again", BtnStyle.PRIMARY) { makeCode() }, m(lp(MATCH, dp(52)), 0, dp(16), 0, 0))
            }
            Phase.EXPIRED -> {
                message("This QR has expired.", Theme.amber)
                body.addView(button("Make a new QR", BtnStyle.PRIMARY) { makeCode() }, m(lp(MATCH, dp(52)), 0, dp(16), 0, 0))
            }
            Phase.JOINED -> {
                message(if (joinedPending) "\u2713 $joinedName joined. An admin must approve them before they can hear or talk."
                        else "\u2713 $joinedName joined.", Theme.rx)
                body.addView(button("Add another", BtnStyle.PRIMARY) { makeCode() }, m(lp(MATCH, dp(52)), 0, dp(16), 0, 0))
                body.addView(button("Done", BtnStyle.OUTLINE) { finish() }, m(lp(MATCH, dp(52)), 0, dp(10), 0, 0))
            }
            Phase.SHOWING -> showCode()
        }

        // The channel switches stay below every phase except JOINED, so a refused, offline or
        // expired screen can still be changed.
        if (phase != Phase.JOINED && channels.isNotEmpty()) channelTicks()
    }

    private fun message(s: String, color: Int) =
        body.addView(
            tv(this, s, 17f, color),
            m(lp(MATCH, WRAP), 0, dp(16), 0, 0),
        )

    private fun showCode() {
        // The QR fits the screen width, at most 320 dp.
        val side = minOf(resources.displayMetrics.widthPixels - dp(48), dp(320))
        val qr = QrCode.bitmap(link, side)
        // If no bitmap can be made, the QR block is skipped; the instructions, countdown and share
        // link still appear.
        if (qr != null) {
            body.addView(linear(this, false).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(
                    FrameLayout(this@InviteActivity).apply {
                        // The white padded frame puts a light border around the bitmap on the
                        // themed background.
                        background = shape(Color.WHITE, 6f)
                        setPadding(dp(8), dp(8), dp(8), dp(8))
                        addView(ImageView(this@InviteActivity).apply {
                            setImageBitmap(qr)
                            contentDescription = "QR code to join your company"
                        }, FrameLayout.LayoutParams(side, side))
                    },
                    lp(WRAP, WRAP),
                )
            }, m(lp(MATCH, WRAP), 0, dp(12), 0, 0))
        }

        body.addView(tv(this, "On the new phone: AIR PTT \u203a Join my company (work QR), then scan this.", 15f, Theme.text),
            m(lp(MATCH, WRAP), 0, dp(12), 0, 0))

        // Kept in countdown so the ticker can change only this text each second.
        val view = tv(this, countdownText(), 13f, Theme.textMuted).also { countdown = it }
        body.addView(view, m(lp(MATCH, WRAP), 0, dp(4), 0, 0))

        body.addView(button("Share link", BtnStyle.OUTLINE) {
            // Sends the same link as the QR as plain text through the system chooser.
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                    "Join our AIR PTT team. On a phone with AIR PTT, tap this link (or paste it in Channels \u203a Join my company). It works once, for a few minutes:\n$link"),
                "Share link"))
        }, m(lp(MATCH, dp(48)), 0, dp(14), 0, 0))
    }

    private fun channelTicks() {
        body.addView(label(this, "Channels they get"), m(lp(WRAP, WRAP), 0, dp(22), 0, dp(6)))
        for ((id, name) in channels) {
            body.addView(linear(this, false).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = ripple(shape(Theme.surface, 4f, Theme.line, 1f))
                setPadding(dp(14), dp(8), dp(14), dp(8))
                addView(tv(this@InviteActivity, name, 17f, Theme.text), LinearLayout.LayoutParams(0, WRAP, 1f))
                // The switch starts from ticked, which is why rows are rebuilt after each change.
                val sw = ToggleSwitch(this@InviteActivity).apply { checked = id in ticked }
                addView(sw, lp(WRAP, WRAP))
                // The row and the switch both call flip. Each flip changes ticked and calls
                // makeCode, which cancels any shown code and rebuilds the screen. Turning off the
                // last channel leads to NO_CHANNEL.
                fun flip() { if (id in ticked) ticked.remove(id) else ticked.add(id); makeCode() }
                setOnClickListener { flip() }; sw.setOnClickListener { flip() }
            }, m(lp(MATCH, WRAP), 0, 0, 0, dp(6)))
        }
        body.addView(tv(this, "Changing a channel makes a new QR. You can only give channels you are in.", 13f, Theme.textMuted),
            m(lp(MATCH, WRAP), 0, dp(2), 0, 0))
    }
}
