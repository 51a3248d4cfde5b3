/*
 * Builds a full-screen view of one peer's conversation: a header with a back button, an avatar and
 * the name, a scrolling list of message bubbles, and an input row with a send button. `open`
 * records the peer and shows the view, `render` rebuilds the bubbles from the shared UiState,
 * `send` passes trimmed text to the host's service, and `close` hides the view. `peerHex` also
 * marks whether a thread is open: while it is null, `render` and `send` return at once and do
 * nothing.
 */
package com.quabevel.rptt.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.quabevel.rptt.R
import com.quabevel.rptt.UiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Private-message thread with one peer; messages go out through the
// service's sendPrivateText.
class ThreadScreen(private val host: Host) {
    private val ctx: Activity = host.activity
    /**
     * Set by `open` and cleared to null by `close`.
     */
    private var peerHex: String? = null
    private var peerLabel: String = ""
    /**
     * Fingerprint of the last message list drawn; `render` compares a new fingerprint against it
     * and skips the rebuild when the content is the same.
     */
    private var sig = ""

    val root = linear(ctx, vertical = true).apply {
        setBackgroundColor(Theme.bg)
        visibility = View.GONE
        // A clickable root takes touches on empty areas, so they do not pass through to views
        // beneath it.
        isClickable = true
    }
    private val title = tv(ctx, "", 28f, Theme.text, bold = true).apply { maxLines = 1 }
    private val avatarHolder = FrameLayout(ctx)
    private val list = linear(ctx, vertical = true)
    private val scroll = ScrollView(ctx)
    private val inputBox: EditText = inputField(ctx, "Private message", multiline = true)
    /**
     * Shows only hour and minute in 24-hour form, so messages from different days show no date.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    init {
        val header = linear(ctx, vertical = false).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Theme.surface)
            setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
        }
        header.addView(roundIconButton(ctx, R.drawable.ic_chevron_left, 48, 0, desc = "Back") { close() },
            lp(dp(ctx, 48), dp(ctx, 48)))
        header.addView(avatarHolder, m(lp(dp(ctx, 40), dp(ctx, 40)), dp(ctx, 4), 0, dp(ctx, 12), 0))
        val titleBox = linear(ctx, vertical = true)
        titleBox.addView(title, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        titleBox.addView(tv(ctx, "Private message", 13f, Theme.textMuted),
            lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Zero width with weight 1 gives the title column all the space left beside the avatar, so
        // a long name is cut at one line and does not widen the header.
        header.addView(titleBox, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(header, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        list.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12))
        scroll.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Zero height with weight 1 lets the message list fill whatever height is left between the
        // header and the input row.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val inputRow = linear(ctx, vertical = false).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
            setBackgroundColor(Theme.surface)
        }
        // The multiline field grows up to four lines and then scrolls inside itself.
        inputBox.maxLines = 4
        inputRow.addView(inputBox, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        inputRow.addView(roundIconButton(ctx, R.drawable.ic_send, 48, Theme.red, Color.WHITE, "Send") { send() },
            m(lp(dp(ctx, 48), dp(ctx, 48)), dp(ctx, 8), 0, 0, 0))
        root.addView(inputRow, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun visible(): Boolean = root.visibility == View.VISIBLE

    fun open(hex: String, name: String) {
        this.peerHex = hex
        this.peerLabel = name
        // Clearing the fingerprint makes the `render` call below rebuild in every case, even if
        // the new peer's list matches the one shown before.
        sig = ""
        title.text = up(name)
        // Removes the old avatar first, so reopening the view for another peer does not stack
        // avatars.
        avatarHolder.removeAllViews()
        avatarHolder.addView(avatar(ctx, name, 40),
            FrameLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40)))
        inputBox.setText("")
        root.visibility = View.VISIBLE
        render(host.state)
    }

    fun close() {
        peerHex = null
        root.visibility = View.GONE
        // Uses the input's window token to hide the keyboard; if the service is not an
        // InputMethodManager, this step is skipped.
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(inputBox.windowToken, 0)
    }

    private fun send() {
        val peer = peerHex ?: return
        val text = inputBox.text.toString().trim()
        // Input that is empty or only whitespace sends nothing.
        if (text.isEmpty()) return
        val svc = host.service
        if (svc == null) { host.toast("Not ready yet"); return }
        // The box is cleared only when the callback reports no error, so a failed message stays in
        // the field and can be sent again.
        svc.sendPrivateText(peer, text) { err ->
            if (err != null) host.toast(err) else inputBox.setText("")
        }
    }

    fun render(s: UiState) {
        val peer = peerHex ?: return
        val items = privateItems(s, peer)
        // Each item adds its timestamp, the hash of its text and its delivery text. A new message
        // or a change in delivery status therefore changes the string, and an unchanged list gives
        // the same string.
        val newSig = buildString { items.forEach { append(it.tsMs).append(it.text.hashCode()).append(it.delivery ?: "") } }
        if (newSig == sig) return
        sig = newSig

        // A full rebuild: every bubble is created again from `items` instead of being updated in
        // place.
        list.removeAllViews()
        if (items.isEmpty()) {
            list.addView(tv(ctx, "No messages yet. Only $peerLabel will see what you write here.",
                15f, Theme.textMuted).apply {
                gravity = Gravity.CENTER; setPadding(dp(ctx, 24), dp(ctx, 32), dp(ctx, 24), 0)
            }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        items.forEach { msg ->
            val bubble = linear(ctx, vertical = true).apply {
                background = shape(ctx, if (msg.mine) Theme.redTint else Theme.surface, 4f,
                    if (msg.mine) Theme.red else Theme.line, 1f)
                setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
            }
            bubble.addView(tv(ctx, msg.text, 16f, Theme.text),
                lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // For example, a message at 14:05 with delivery text D reads "14:05  ·  D"; with no
            // delivery value it reads only "14:05".
            val stamp = timeFmt.format(Date(msg.tsMs)) + (msg.delivery?.let { "  ·  $it" } ?: "")
            bubble.addView(tv(ctx, stamp, 12f, Theme.textMuted),
                m(lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(ctx, 2), 0, 0))
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            // Own messages align to the right with a 56 dp gap on their left, and the peer's align
            // to the left with the gap on their right.
            lp.gravity = if (msg.mine) Gravity.END else Gravity.START
            lp.setMargins(if (msg.mine) dp(ctx, 56) else 0, 0,
                if (msg.mine) 0 else dp(ctx, 56), dp(ctx, 8))
            list.addView(bubble, lp)
        }
        // Posted so the scroll runs after the new bubbles are laid out; scrolling right away would
        // use the old content height.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }
}
