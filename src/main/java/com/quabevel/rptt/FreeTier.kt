/*
 * Turns the relay's limit-refusal codes into notices the user can read and shows them in a dialog.
 * noticeFor filters by code and limits how often each code appears. show then displays the text,
 * so callers run noticeFor first and call show only when the result is not null.
 */
package com.quabevel.rptt

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.quabevel.rptt.ui.AirDialog
import uniffi.ptt_ffi.FfiWarning

/** Free tier handling: turns the relay's limit refusals into one short notice. */
object FreeTier {
    /**
     * 12 × 3600 × 1000 = 43,200,000 ms.
     */
    private const val QUIET_MS = 12L * 3600 * 1000 // at most one notice per half-day per code

    const val RELAY_URL = "wss://free.vendor.example/v1/ws"
    const val PRICING_URL = "https://vendor.example/#pricing"

    /**
     * Last time each code was shown, shared by all callers and guarded by synchronized. The map
     * lives only in memory, so it starts empty again when the process restarts.
     */
    private val lastShown = HashMap<String, Long>()

    /** The notice for this warning, or null when it isn't a Free-tier limit or the same
     *  code was already shown within [QUIET_MS]. */
    fun noticeFor(w: FfiWarning, nowMs: Long): String? {
        // Only RelayError warnings carry a code; every other kind of warning returns null.
        val code = (w as? FfiWarning.RelayError)?.code ?: return null
        val text = when (code) {
            "ChannelFull" -> "Free channels hold up to 5 people. For bigger teams, AIR PTT Team."
            "TooManyChannels" -> "Free use covers 3 channels over the internet. For more, AIR PTT Team."
            "FreeTierPaused" -> "The free service is paused for now. Phones nearby still talk over Bluetooth."
            else -> return null
        }
        synchronized(lastShown) {
            val last = lastShown[code]
            // Example: a code shown at 0 h returns null at 11 h, then shows again at 12 h and
            // takes a new timestamp. The timestamp changes only when a notice is returned.
            if (last != null && nowMs - last < QUIET_MS) return null
            lastShown[code] = nowMs
        }
        return text
    }

    /** Shows the notice with a button to the pricing page; without a browser the failure
     *  is only logged. */
    fun show(a: Activity, msg: String) {
        AirDialog(a).title("Free channel")
            .message(msg)
            .negative("OK")
            .positive("See plans") {
                // The pricing page opens in whatever app handles ACTION_VIEW for the link.
                try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRICING_URL))) }
                catch (e: Exception) { Log.w("FreeTier", "no browser: ${e.message}") }
            }.show()
    }
}
