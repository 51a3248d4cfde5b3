/*
 * Builds a scrollable help screen entirely in code. `onCreate` calls `load()` once to read topics
 * from a bundled JSON asset. `render()` then rebuilds the scroll body either as a tappable list of
 * topics or as one topic's summary, numbered steps and tip. The single field `open` decides which
 * view is shown: tapping a row sets it, `back()` clears it or finishes, and it is saved and
 * restored across recreation. `render()` uses `body` and `title`, so `onCreate` builds the layout
 * before calling it.
 */
package com.quabevel.rptt

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quabevel.rptt.ui.Theme
import com.quabevel.rptt.ui.dp
import com.quabevel.rptt.ui.icon
import com.quabevel.rptt.ui.linear
import com.quabevel.rptt.ui.lp
import com.quabevel.rptt.ui.m
import com.quabevel.rptt.ui.ripple
import com.quabevel.rptt.ui.roundIconButton
import com.quabevel.rptt.ui.shape
import com.quabevel.rptt.ui.tv
import org.json.JSONObject

/** Help center: topics from assets/help.json, listed, each opening into numbered steps. */
class HelpActivity : Activity() {

    /**
     * `tip` is null when the JSON has no tip or an empty one, and then no tip box is drawn.
     */
    private class Topic(val title: String, val summary: String, val steps: List<String>, val tip: String?)

    private lateinit var body: LinearLayout
    private lateinit var title: TextView
    private var topics: List<Topic> = emptyList()
    /**
     * Any index outside `topics` also shows the list, because `render` looks the topic up with
     * `getOrNull`.
     */
    private var open: Int = -1   // -1 = list, else this topic expanded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        topics = load()
        // Restored before the first `render`, so a recreated activity reopens the same topic.
        open = savedInstanceState?.getInt("open", -1) ?: -1
        val root = linear(vertical = true).apply {
            setBackgroundColor(Theme.bg); setPadding(dp(12), dp(8), dp(12), 0)
        }
        root.addView(linear(vertical = false).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(roundIconButton(R.drawable.ic_chevron_left, 48) { back() }, lp(dp(48), dp(48)))
            title = tv("HELP", sp = 30f, color = Theme.text, bold = true)
            // Zero width with weight 1 lets the title fill the row to the right of the 48dp back
            // button.
            addView(title, LinearLayout.LayoutParams(0, WRAP, 1f).m(dp(10), 0, 0, 0))
        }, lp(MATCH, dp(56)))

        body = linear(vertical = true).apply { setPadding(dp(4), dp(8), dp(4), dp(24)) }
        root.addView(ScrollView(this).apply { addView(body, FrameLayout.LayoutParams(MATCH, WRAP)) },
            LinearLayout.LayoutParams(MATCH, 0, 1f))
        setContentView(root)
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in `onCreate`, or the open topic is lost on recreation.
        outState.putInt("open", open)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = back()

    private fun back() {
        // Inside a topic, back returns to the list; only from the list does it close the screen.
        if (open >= 0) { open = -1; render() } else finish()
    }

    private fun render() {
        // Every switch between list and topic rebuilds the body from scratch, so old views are
        // cleared first.
        body.removeAllViews()
        // With `open` at -1, or past the last topic, this is null and the list branch runs.
        val topic = topics.getOrNull(open)
        if (topic == null) {
            title.text = "HELP"
            topics.forEachIndexed { idx, t ->
                val row = linear(vertical = false).apply {
                    gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(64)
                    setPadding(dp(14), dp(10), dp(10), dp(10))
                    background = ripple(shape(Theme.surface, 6f, Theme.line, 1f))
                    addView(linear(true).apply {
                        addView(tv(t.title, 18f, Theme.text).apply { typeface = Typeface.DEFAULT_BOLD }, lp(MATCH, WRAP))
                        addView(tv(t.summary, 14f, Theme.textMuted), lp(MATCH, WRAP))
                    }, LinearLayout.LayoutParams(0, WRAP, 1f))
                    addView(icon(R.drawable.ic_chevron_right, Theme.textMuted, 24), lp(dp(24), dp(24)))
                    // Each row captures its own index; a tap stores it and redraws the whole body
                    // as that topic.
                    setOnClickListener { open = idx; render() }
                    // The row is read aloud as one item joining title and summary.
                    contentDescription = "${t.title}. ${t.summary}"
                }
                body.addView(row, lp(MATCH, WRAP).m(0, 0, 0, dp(8)))
            }
        } else {
            title.text = topic.title.uppercase()
            body.addView(tv(topic.summary, 18f, Theme.text).apply { typeface = Typeface.DEFAULT_BOLD },
                lp(MATCH, WRAP).m(0, 0, 0, dp(12)))
            topic.steps.forEachIndexed { i, s ->
                body.addView(linear(false).apply {
                    // Steps are numbered from 1, so the step at index 0 shows "1".
                    addView(tv("${i + 1}", 15f, Theme.bg).apply {
                        gravity = Gravity.CENTER
                        typeface = Typeface.DEFAULT_BOLD
                        background = shape(Theme.rx, 12f)
                    }, lp(dp(24), dp(24)).m(0, dp(1), dp(12), 0))
                    addView(tv(s, 16f, Theme.text), LinearLayout.LayoutParams(0, WRAP, 1f))
                }, lp(MATCH, WRAP).m(0, 0, 0, dp(12)))
            }
            topic.tip?.let {
                body.addView(tv(it, 15f, Theme.textMuted).apply {
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                    background = shape(Theme.surfaceRaised, 6f)
                }, lp(MATCH, WRAP).m(0, dp(8), 0, 0))
            }
            body.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
    }

    /**
     * Any failure, such as a missing asset, malformed JSON, or a topic without title or steps,
     * yields an empty list. The screen then shows only the header.
     */
    private fun load(): List<Topic> = try {
        val text = assets.open("help.json").bufferedReader().use { it.readText() }
        val arr = JSONObject(text).getJSONArray("topics")
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { // keep topics with no platforms list, or whose list names android
                // A topic without a platforms array is kept. With one, it is kept only if some
                // entry equals exactly "android", so an empty array drops it.
                val p = it.optJSONArray("platforms") ?: return@filter true
                (0 until p.length()).any { i -> p.getString(i) == "android" }
            }
            .map { o ->
                val steps = o.getJSONArray("steps")
                // A missing summary becomes an empty string; a missing or empty tip becomes null.
                Topic(o.getString("title"), o.optString("summary"),
                    (0 until steps.length()).map { steps.getString(it) },
                    o.optString("tip").ifEmpty { null })
            }
    } catch (_: Exception) { emptyList() }
}
