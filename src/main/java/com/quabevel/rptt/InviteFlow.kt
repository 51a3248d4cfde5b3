/*
 * Turns server JSON packets into typed answers for one pending invite request, and formats
 * countdown text. `parse` returns null for any packet that does not concern that request. Callers
 * can therefore pass it every packet and act only on non-null results.
 */
package com.quabevel.rptt

import org.json.JSONObject

/** Reading the server's answers to an invite code request. */
object InviteFlow {

    enum class Phase { WAITING, OFFLINE, NO_CHANNEL, SHOWING, REFUSED, EXPIRED, JOINED }

    /** What one packet from the server means for a request we are waiting on. */
    sealed class Answer {
        class Code(val id: Long, val link: String, val expiresMs: Long) : Answer()
        class Refused(val message: String) : Answer()
        class Joined(val name: String, val pending: Boolean) : Answer()
    }

    /**
     * Reads one packet. Only answers to our own request, matched on client_id, count.
     */
    fun parse(o: JSONObject, requestId: String?, codeId: Long): Answer? {
        val t = o.optString("t")
        val mine = o.optString("client_id") == requestId
        if (t == "invite" && mine && o.optBoolean("ok")) {
            val link = o.optString("link")
            // Only enrollment links count as a code.
            if (link.startsWith("rptt://enroll#"))
                return Answer.Code(o.optLong("id"), link, o.optLong("expires_ms"))
        }
        // `ok` defaults to true here, so an ack with no `ok` field is not a refusal.
        if (t == "ack" && mine && !o.optBoolean("ok", true))
            return Answer.Refused(o.optString("message").ifEmpty { "The server did not make a code. Try again." })
        // A used code is matched on its id.
        if (t == "invite_used" && codeId > 0 && o.optLong("id") == codeId)
            return Answer.Joined(
                o.optString("name").ifEmpty { "Your coworker" },
                o.optBoolean("pending", true),
            )
        return null
    }

    /** Remaining time as m:ss, e.g. "4:32", never below 0:00. */
    fun timeLeft(ms: Long): String {
        // Division truncates: 272500 ms gives 272 s, shown as "4:32". Negative input clamps to 0,
        // shown as "0:00".
        val s = maxOf(0L, ms / 1000)
        return "${s / 60}:${"%02d".format(s % 60)}"
    }
}
