/*
 * Joins a group from the trimmed link, then makes the returned group active with the same
 * timestamp and marks the service dirty.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal class PttServiceJoin(
    private val link: String,
    private val service: PttService,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        val now = Util.nowMs()
        val g = core.join(link.trim(), now)
        core.setActiveGroup(g, now)
        service.markDirty()
    }
}
