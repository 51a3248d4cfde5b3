/*
 * Sends a private text to the peer, then adds it to the chat as my own message, with no group and
 * with the peer's hex id.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

private class PttServiceSendPrivateText(
    private val peerHex: String,
    private val text: String,
    private val service: PttService,
) : (PttCore) -> Unit {
    override fun invoke(p1: PttCore) {
        val msgId = p1.sendPrivateText(Util.unhex(peerHex), text, Util.nowMs())
        // The chat time comes from System.currentTimeMillis, not from the Util.nowMs value given
        // to the core.
        val item = ChatItem(
            groupIdHex = null,
            from = "Me",
            text = text,
            timeMs = System.currentTimeMillis(),
            mine = true,
            peerIdHex = peerHex,
        )
        item.msgId = msgId.toULong()
        service.addChat(item)
    }
}
