/*
 * Core action, run against a PttCore, that changes one group's location-sharing mode and then asks
 * the owning service to refresh its location status.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.FfiLocationMode
import uniffi.ptt_ffi.PttCore

/**
 * Sets (or clears, with a null [mode]) one group's location-sharing mode on the core, then
 * refreshes the location status.
 */
internal class PttServiceUserLocationMode(
    private val groupHex: String,
    private val mode: FfiLocationMode?,
    private val service: PttService,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        val gid = Util.unhex(groupHex)
        if (mode == null) core.clearUserLocationMode(gid) else core.setUserLocationMode(gid, mode)
        // Runs after both the set and the clear branch, so the status follows either change.
        service.refreshLocationStatus()
    }
}
