/*
 * Sends a private text to the peer, then adds it to the chat as my own message, with no group and
 * with the peer's hex id.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal class PttServiceSendPrivateText(
    private val peerHex: String,
    private val text: String,
    private val service: PttService,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        val msgId = core.sendPrivateText(Util.unhex(peerHex), text, Util.nowMs())
        // The chat time comes from System.currentTimeMillis, not from the Util.nowMs value given
        // to the core.
        val item = ChatItem(
            groupHex = null,
            fromName = "Me",
            text = text,
            tsMs = System.currentTimeMillis(),
            mine = true,
            peerHex = peerHex,
        )
        item.msgId = msgId
        service.addChat(item)
    }
}
