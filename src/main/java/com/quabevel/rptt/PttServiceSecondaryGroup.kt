/*
 * Core action that sets the secondary group on the core, saves it to prefs (empty string when
 * null), then marks the service dirty.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal class PttServiceSecondaryGroup(private val hex: String?, private val service: PttService) :
    (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        core.setSecondaryGroup(hex?.let { Util.unhex(it) } ?: ByteArray(0))
        service.prefs.secondaryGroup = hex ?: ""
        service.markDirty()
    }
}
