/*
 * Core action acknowledging an SOS alert with the current time, then flagging it acked locally.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal class PttServiceSosAck(private val alert: SosAlert) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        core.sosAck(alert.from, alert.sosId, Util.nowMs())
        // Set only after sosAck returns, so a throwing call leaves the alert unacked.
        alert.acked = true
    }
}
