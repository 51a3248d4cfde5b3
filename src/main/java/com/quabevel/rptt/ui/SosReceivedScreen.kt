/*
 * Builds and refreshes a full-screen SOS alarm from UiState. The constructor lays out a red
 * header, a scrolling body for location and message, and a footer of action buttons. After that,
 * render is called with each new state: it picks the alert to show, fills in the texts and shows
 * or hides the root. Every button acts on the alert that the latest render stored in current, so
 * the buttons do nothing until render has found one. The service is reached through host and may
 * be null; when it is, the acknowledge, dismiss and location calls are skipped.
 */
package com.quabevel.rptt.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quabevel.rptt.SosAlert
import com.quabevel.rptt.UiState
import com.quabevel.rptt.Util
import uniffi.ptt_ffi.FfiLocation
import java.util.Locale

/**
 * Full-screen alarm for the newest SOS alert that is neither acknowledged
 * nor dismissed.
 *
 * Offers "I'm responding" (acknowledge), "Talk to <name>" (opens a thread
 * with the sender), "Directions" and "Silence alarm".
 */
internal class SosReceivedScreen(private val host: Host) {
    private val ctx: Activity = host.activity

    /**
     * The root starts hidden, and render shows it. Because it is clickable, it takes touches
     * itself instead of letting them reach views beneath it.
     */
    val root: LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Theme.bg)
        visibility = View.GONE
        isClickable = true
    }

    private val bandLabel: TextView
    private val nameText: TextView
    private val moreText: TextView
    private val whereBig: TextView
    private val whereSmall: TextView
    private val msgText: TextView
    private val talkTo: TextView
    private val directions: TextView

    /**
     * Holds the alert shown by the last render, or null. Every button handler reads it, so a tap
     * between renders acts on that alert.
     */
    private var current: SosAlert? = null

    // Own location is looked up from the service at most every 3 seconds.
    private var ownLoc: FfiLocation? = null
    /**
     * Holds the epoch milliseconds of the last location lookup. Starting at 0 makes the first
     * render with a located alert query the service at once.
     */
    private var ownLocAt = 0L

    init {
        // ── Header banner.
        val header = linear(ctx, true)
        header.setBackgroundColor(Theme.red)
        header.setPadding(dp(ctx, 20), dp(ctx, 20), dp(ctx, 20), dp(ctx, 20))
        bandLabel = tv(ctx, "SOS", 13f, Color.WHITE).apply { letterSpacing = 0.1f }
        header.addView(bandLabel, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        nameText = tv(ctx, "", 56f, Color.WHITE, bold = true)
        nameText.maxLines = 2
        header.addView(nameText, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .m(0, dp(ctx, 4), 0, 0))
        moreText = tv(ctx, "", 13f, Color.WHITE)
        header.addView(moreText, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .m(0, dp(ctx, 4), 0, 0))
        root.addView(header, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // ── Middle: location and optional message.
        val scroll = ScrollView(ctx)
        val body = linear(ctx, true)
        body.setPadding(dp(ctx, 20), dp(ctx, 16), dp(ctx, 20), dp(ctx, 8))
        whereBig = tv(ctx, "", 34f, Theme.text, bold = true)
        body.addView(whereBig, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        whereSmall = tv(ctx, "", 15f, Theme.textMuted)
        body.addView(whereSmall, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .m(0, dp(ctx, 2), 0, 0))
        msgText = tv(ctx, "", 17f, Theme.text).apply {
            background = shape(ctx, Theme.surface, 4f, Theme.line, 1f)
            setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
            visibility = View.GONE
        }
        body.addView(msgText, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .m(0, dp(ctx, 14), 0, 0))
        scroll.addView(body, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // ── Footer: actions.
        val footer = linear(ctx, true)
        footer.setPadding(dp(ctx, 20), dp(ctx, 8), dp(ctx, 20), dp(ctx, 12))

        // Acknowledge the alert as being handled.
        footer.addView(button(ctx, "I'm responding", BtnStyle.PRIMARY) {
            current?.let { host.service?.sosAck(it) }
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 56)))

        // Dismiss the alarm, then open a thread with the sender.
        talkTo = button(ctx, "Talk to", BtnStyle.OUTLINE) {
            current?.let { sos ->
                host.service?.sosDismiss(sos)
                // The dismiss comes first, so the next render skips this alert. If another open
                // alert remains, that one is shown instead.
                host.openThread(Util.hex(sos.from), sos.fromName)
            }
        }
        footer.addView(talkTo, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 52))
            .m(0, dp(ctx, 10), 0, 0))

        // Hand the position to the system maps app.
        directions = button(ctx, "Directions", BtnStyle.OUTLINE) { openDirections() }
        footer.addView(directions, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 52))
            .m(0, dp(ctx, 10), 0, 0))

        // Quiet the alarm without committing to respond.
        footer.addView(button(ctx, "Silence alarm", BtnStyle.TEXT) {
            current?.let { host.service?.sosDismiss(it) }
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 48))
            .m(0, dp(ctx, 6), 0, 0))
        root.addView(footer, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun openDirections() {
        val sos = current ?: return
        val loc = sos.location
        if (loc == null) {
            host.toast("No location to navigate to")
            return
        }
        // E7 integers divided by 1e7 give degrees; for example, 515000000 becomes 51.5.
        val lat = loc.latE7 / 1e7
        val lon = loc.lonE7 / 1e7
        // The q= part labels the pin with the sender's name.
        val uri = Uri.parse(
            "geo:%.6f,%.6f?q=%.6f,%.6f(%s)".format(
                Locale.US, lat, lon, lat, lon,
                Uri.encode("SOS ${sos.fromName}")))
        // No map app installed shouldn't crash the alarm — say so.
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            host.toast("No maps app found")
        }
    }

    /**
     * Returns true only after a render that found an open alert.
     */
    fun visible() = root.visibility == View.VISIBLE

    fun render(s: UiState) {
        // Takes the last alert in the list that is neither acked nor dismissed. A null result
        // hides the screen and clears current, so the buttons then do nothing.
        val sos = s.sosAlerts.lastOrNull { !it.acked && !it.dismissed }
        current = sos
        if (sos == null) {
            setVisible(root, false)
            return
        }
        setVisible(root, true)
        val now = System.currentTimeMillis()
        // The group is matched by its hex id, and an unknown group falls back to the word channel.
        val group = s.groups.find { Util.hex(it.id) == sos.groupHex }?.name ?: "channel"
        // The elapsed time is recomputed on every render, so the label only advances as often as
        // render is called.
        val elapsed = clock(now - sos.receivedMs)
        setIfChanged(bandLabel, "SOS \u00B7 $group \u00B7 $elapsed ago".up())
        setIfChanged(nameText, sos.fromName.up())

        // Counts the other open alerts besides the one shown. With three open, others is 2 and the
        // header reads "2 more SOS active". With one open, the line hides.
        val others = s.sosAlerts.count { !it.acked && !it.dismissed } - 1
        setIfChanged(moreText, if (others > 0) "$others more SOS active" else "")
        setVisible(moreText, others > 0)

        // Distance and direction when our own location is known, raw
        // coordinates otherwise.
        val loc = sos.location
        // Throttles the service lookup. With ownLocAt at 10000, a render at 12000 reuses ownLoc,
        // and one at 13001 queries again. No lookup happens while the alert has no location.
        if (loc != null && now - ownLocAt > 3_000) {
            ownLocAt = now
            ownLoc = host.service?.currentLocation()
        }
        // ownLoc keeps whatever the last lookup returned, so between lookups it can be stale. If
        // the service gave null, the text falls back to raw coordinates.
        val ours = ownLoc
        if (loc != null && ours != null) {
            val (meters, bearing) = distanceAndDirection(ours, loc)
            // The result reads, for example, "1.2 KM NE".
            setIfChanged(whereBig, "$meters $bearing".up())
            setIfChanged(whereSmall, coords(loc))
        } else if (loc != null) {
            setIfChanged(whereBig, "LOCATION SHARED")
            setIfChanged(whereSmall, coords(loc))
        } else {
            setIfChanged(whereBig, "NO LOCATION")
            // hasLocation without a location means a position was announced but hasn't arrived
            // yet. Otherwise the small line is left blank.
            setIfChanged(whereSmall, if (sos.hasLocation) "Location is on its way" else "")
        }

        val text = sos.text
        if (!text.isNullOrBlank()) {
            setIfChanged(msgText, text)
            setVisible(msgText, true)
        } else {
            setVisible(msgText, false)
        }
        setIfChanged(talkTo, "Talk to ${sos.fromName}")
        // Directions shows only when there is a location, which matches the null check in
        // openDirections.
        setVisible(directions, loc != null)
    }

    /** Compass bearing and approximate distance from us to a reported
     *  position — haversine plus the initial-bearing formula, no map
     *  engine needed. */
    private fun distanceAndDirection(us: FfiLocation, them: FfiLocation): Pair<String, String> {
        // Coordinates are degrees scaled by 1e7.
        val lat1 = Math.toRadians(us.latE7 / 1e7); val lat2 = Math.toRadians(them.latE7 / 1e7)
        val dLat = lat2 - lat1; val dLon = Math.toRadians((them.lonE7 - us.lonE7) / 1e7)

        // h is the haversine term, between 0 and 1, and 6,371,000 m is the Earth's mean radius.
        // For example, points one degree of latitude apart give h of about 7.6e-5 and about 111195
        // m.
        val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        val meters = 2 * 6_371_000.0 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h))

        val y = Math.sin(dLon) * Math.cos(lat2)
        val x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)
        // atan2 yields -180 to 180 degrees. Adding 360 and taking the remainder maps this to 0 up
        // to 360; for example, -90 becomes 270.
        val bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360
        // Each compass point covers 45 degrees centred on its heading, and adding 22.5 shifts the
        // sector edges. A bearing of 350 gives 372.5/45 = 8, which wraps by modulo 8 to N. A
        // bearing of 100 gives 2, which is E.
        val dir = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[
            ((bearing + 22.5) / 45).toInt() % 8]

        // Below 1000 m the text shows whole meters, such as 850 m. From 1000 up it shows
        // kilometers with one decimal, so 1234 m becomes 1.2 km. Locale.US keeps the decimal
        // separator a dot.
        val dist = if (meters < 1000) "%d m".format(Locale.US, meters.toInt())
        else "%.1f km".format(Locale.US, meters / 1000)
        return dist to dir
    }

}
