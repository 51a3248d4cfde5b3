/*
 * Requests a call through the core. A peer hex is decoded to bytes first, and null goes as an
 * empty array.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

/** Request a call to a peer, or with no peer when null. */
internal class PttServiceRequestCall(
    private val peerHex: String?,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        core.requestCall(peerHex?.let { Util.unhex(it) } ?: ByteArray(0), Util.nowMs())
    }
}
