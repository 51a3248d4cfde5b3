/*
 * Enrolls through the core with the link stripped of surrounding whitespace and the current time,
 * then marks the service dirty.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

/** Enroll with the given link. */
internal class PttServiceEnroll(
    private val link: String,
    private val service: PttService,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        core.enroll(link.trim(), Util.nowMs())
        service.markDirty()
    }
}
