/*
 * Sends a numeric status to the core's active group, then adds a chat entry for it. The label is
 * the first StatusSet.statuses pair with this code, and urgency comes from StatusSet.isUrgent.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal class PttServiceSendStatus(
    private val code: Int,
    private val service: PttService,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        // With no active group this throws before anything is sent, so no chat entry is added.
        val g = core.groups().firstOrNull { it.active } ?: throw PttService.IllegalStateExceptionNoGroup()
        // toUByte keeps only the low 8 bits, so code 300 is sent as 44.
        val msgId = core.sendStatus(g.id, code.toUByte(), Util.nowMs())
        val pair = StatusSet.statuses.firstOrNull { p -> p.first == code }
        // For example, code 7 with no matching pair shows as "Status 7".
        val statusText = pair?.second ?: "Status $code"
        val item = ChatItem(
            groupHex = Util.hex(g.id),
            fromName = "Me",
            text = statusText,
            tsMs = System.currentTimeMillis(),
            mine = true,
            peerHex = null,
            statusCode = code,
            urgent = StatusSet.isUrgent(code),
        )
        item.msgId = msgId
        service.addChat(item)
    }
}
