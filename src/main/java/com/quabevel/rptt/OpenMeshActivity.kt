/*
 * Shows and sends messages on the public Bluetooth open mesh, while OpenMeshLink holds all message
 * state. onCreate builds the view tree once. onResume subscribes as a listener, clears the list
 * and renders, and onPause unsubscribes. render appends only the lines past the count already
 * shown, so each change notification costs just the new rows, and send checks length and link
 * count before handing text to the link. The screen closes itself whenever the link reports it is
 * not running.
 */
package com.quabevel.rptt

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quabevel.rptt.ui.AirDialog
import com.quabevel.rptt.ui.BtnStyle
import com.quabevel.rptt.ui.Theme
import com.quabevel.rptt.ui.button
import com.quabevel.rptt.ui.dp
import com.quabevel.rptt.ui.inputField
import com.quabevel.rptt.ui.label
import com.quabevel.rptt.ui.linear
import com.quabevel.rptt.ui.lp
import com.quabevel.rptt.ui.m
import com.quabevel.rptt.ui.roundIconButton
import com.quabevel.rptt.ui.setIfChanged
import com.quabevel.rptt.ui.shape
import com.quabevel.rptt.ui.tv
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Screen for the public BitChat open mesh.
 *
 * This is a public, open, untrusted mesh. The amber banner says so: anyone in
 * Bluetooth range can read these messages.
 *
 * The messages are kept by the OpenMeshLink singleton; this screen only shows
 * them and rebuilds its list on every resume.
 */
class OpenMeshActivity : Activity(), OpenMeshLink.Listener {
    private lateinit var prefs: Prefs
    private lateinit var list: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var empty: TextView
    private lateinit var who: TextView
    private lateinit var input: EditText
    /**
     * Formats each message time as hours and minutes in the device locale.
     */
    private val time = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Counts how many entries of OpenMeshLink.lines() already have a row in list, and render adds
     * only indices from here on.
     */
    private var shown = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        prefs = Prefs(ctx)

        val root = linear(ctx, vertical = true).apply { setBackgroundColor(Theme.bg) }

        // --- public warning banner ---
        val banner = linear(ctx, vertical = true)
        banner.setBackgroundColor(Theme.amber)
        banner.setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 16), dp(ctx, 10))
        banner.addView(
            tv(ctx, "OPEN MESH · PUBLIC", 15f, 0xFF1A1200.toInt(), bold = true),
            lp(MATCH, WRAP))
        banner.addView(
            tv(ctx, "Anyone nearby with BitChat can read this. Your company channels are not here.",
                13f, 0xFF1A1200.toInt()),
            lp(MATCH, WRAP))
        root.addView(banner, lp(MATCH, WRAP))

        // --- header ---
        val header = linear(ctx, vertical = false).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 8), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
        }
        header.addView(
            roundIconButton(ctx, R.drawable.ic_chevron_left, 48, desc = "Back to AIR PTT") { finish() },
            lp(dp(ctx, 48), dp(ctx, 48)))
        who = tv(ctx, "", 14f, Theme.textMuted)
        who.setOnClickListener { askNickname() }
        header.addView(who, m(LinearLayout.LayoutParams(0, WRAP, 1f),
            dp(ctx, 10), 0, 0, 0))
        root.addView(header, lp(MATCH, WRAP))

        // --- message list ---
        scroll = ScrollView(ctx)
        list = linear(ctx, vertical = true).apply {
            setPadding(dp(ctx, 12), dp(ctx, 4), dp(ctx, 12), dp(ctx, 12))
        }
        empty = tv(ctx, "No messages yet. Messages from BitChat phones nearby show up here.",
            14f, Theme.textMuted)
        list.addView(empty, m(lp(MATCH, WRAP), 0, dp(ctx, 24), 0, 0))
        scroll.addView(list, FrameLayout.LayoutParams(MATCH, WRAP))
        root.addView(scroll, LinearLayout.LayoutParams(MATCH, 0, 1f))

        // --- input ---
        val row = linear(ctx, vertical = false).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 12))
        }
        input = inputField(ctx, "Public message")
        row.addView(input, LinearLayout.LayoutParams(0, WRAP, 1f))
        row.addView(button(ctx, "Send", BtnStyle.PRIMARY) { send() },
            m(lp(WRAP, WRAP), dp(ctx, 8), 0, 0, 0))
        root.addView(row, lp(MATCH, WRAP))

        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // The listener is added before the running check, and onPause still removes it if that
        // check finishes the screen.
        OpenMeshLink.addListener(this)

        // Nothing to show if the mesh is not running.
        if (!OpenMeshLink.isRunning()) { finish(); return }

        // Starting again from zero makes the first render rebuild every row, including lines that
        // arrived while the screen was paused.
        shown = 0
        list.removeAllViews()
        list.addView(empty)
        render()
    }

    override fun onPause() {
        OpenMeshLink.removeListener(this)
        super.onPause()
    }

    override fun onOpenMeshChanged() {
        // Change callbacks also close the screen once the mesh stops.
        if (!OpenMeshLink.isRunning()) { finish(); return }
        render()
    }

    private fun render() {
        // The header shows the nickname and the nearby count, worded in the singular for exactly
        // one.
        val n = OpenMeshLink.nearbyCount()
        setIfChanged(who, "You: ${OpenMeshLink.nickname()} (tap to change)  ·  " +
            if (n == 1) "1 nearby" else "$n nearby")

        val lines = OpenMeshLink.lines()
        // Fewer lines than shown means the history was cut, so the rows no longer match the
        // indices. Clearing and resetting shown lets the loop below rebuild them all.
        if (lines.size < shown) {
            // The link's history shrank; rebuild the list from scratch.
            shown = 0
            list.removeAllViews()
            list.addView(empty)
        }
        // empty stays as the list's first child and is only hidden, so it reappears if the history
        // empties.
        empty.visibility = if (lines.isEmpty()) View.VISIBLE else View.GONE

        for (i in shown until lines.size) {
            list.addView(row(lines[i]), m(lp(MATCH, WRAP), 0, dp(this, 6), 0, 0))
        }
        // Scrolls to the bottom only when rows changed, and is posted so it runs after layout has
        // measured them.
        if (lines.size != shown) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        shown = lines.size
    }

    /**
     * Builds one message card. Own messages get the raised surface and the name You, and others
     * show their nickname, with a not-verified tag and an amber header when line.verified is
     * false.
     */
    private fun row(line: OpenMeshLink.Line): View {
        val ctx = this
        val box = linear(ctx, vertical = true).apply {
            background = shape(ctx, if (line.mine) Theme.surfaceRaised else Theme.surface,
                4f, Theme.line, 1f)
            setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
        }
        val name = if (line.mine) "You"
            else line.nickname + if (line.verified) "" else "  (not verified)"
        box.addView(label(ctx, "$name  ·  ${time.format(Date(line.timeMs))}",
            if (line.verified) Theme.textMuted else Theme.amber), lp(MATCH, WRAP))
        box.addView(tv(ctx, line.text, 15f, Theme.text),
            m(lp(MATCH, WRAP), 0, dp(ctx, 2), 0, 0))
        return box
    }

    private fun send() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        // The limit is in UTF-8 bytes, not characters, so 100 two-byte letters count as 200.
        val bytes = text.toByteArray(Charsets.UTF_8).size
        if (bytes > OpenMeshLink.maxTextBytes()) {
            AirDialog(this).title("Too long")
                .message("Keep public messages shorter. Long messages travel badly over Bluetooth.")
                .positive("OK") {}.show()
            return
        }
        // With no links, the text stays in the field instead of being sent.
        if (OpenMeshLink.linkCount() == 0) {
            AirDialog(this).title("Nobody in range")
                .message("No BitChat phones are connected right now. Your message will not reach anyone. Try again when \"nearby\" shows someone.")
                .positive("OK") {}.show()
            return
        }
        // The field is cleared only when sendText returns true, so a failed send leaves the text
        // for another try.
        if (OpenMeshLink.sendText(text)) input.setText("")
    }

    /**
     * Edits the public nickname in a dialog prefilled with the current one.
     */
    private fun askNickname() {
        val ctx = this
        val nick = inputField(ctx, "Public nickname").apply { setText(OpenMeshLink.nickname()) }
        AirDialog(ctx).title("Public nickname")
            .message("What BitChat users see. Do not use your real name or your company name.")
            .view(nick).keyboard(true)
            .positive("Save") {
                // Saving hands the text and prefs to the link, then render refreshes the header
                // line.
                OpenMeshLink.setNickname(prefs, nick.text.toString())
                render()
            }
            .negative().show()
    }
}
