/*
 * Sends text to whichever group the core marks active, then adds it to the chat as my own message
 * with the returned message id.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal class PttServiceSendText(
    private val text: String,
    private val service: PttService,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        // Throws before sending when no group is active.
        val g = core.groups().firstOrNull { it.active } ?: throw PttService.IllegalStateExceptionNoGroup()
        val msgId = core.sendText(g.id, text, Util.nowMs())
        // Peer, status and urgency keep their defaults, and the time uses System.currentTimeMillis
        // rather than the core's timestamp.
        val item = ChatItem(
            groupHex = Util.hex(g.id),
            fromName = "Me",
            text = text,
            tsMs = System.currentTimeMillis(),
            mine = true,
        )
        item.msgId = msgId
        service.addChat(item)
    }
}
