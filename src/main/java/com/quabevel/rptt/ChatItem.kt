/*
 * Plain holder for one chat message; every constructor value is fixed, and only the two fields
 * below can change.
 */
package com.quabevel.rptt

/** One chat line. [groupHex] selects the channel; [msgId] and [delivery] are set after
 *  construction and stay null until then. */
class ChatItem(
    val groupHex: String?, val fromName: String, val text: String, val tsMs: Long,
    val mine: Boolean, val peerHex: String? = null, val statusCode: Int = 0,
    /** Marks a high-priority message. */
    val urgent: Boolean = false,
) {
    /**
     * ULong, so the id is an unsigned 64-bit value and can never be negative.
     */
    var msgId: ULong? = null
    var delivery: String? = null
}
