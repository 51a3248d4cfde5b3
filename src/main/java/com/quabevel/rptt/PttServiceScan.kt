/*
 * Core action forwarding one unhexed id and an on/off flag to setScan.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal class PttServiceScan(private val hex: String, private val on: Boolean) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) = core.setScan(Util.unhex(hex), on)
}
