/*
 * Decodes the hex id, makes that group active in the core at the current time, then marks the
 * service dirty.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal class PttServiceSetActiveGroup(
    private val hex: String,
    private val service: PttService,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        core.setActiveGroup(Util.unhex(hex), Util.nowMs())
        service.markDirty()
    }
}
