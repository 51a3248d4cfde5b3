/*
 * Leaves the group in the core, then removes its floor entry and clears the secondary-group
 * preference if it held this group.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal class PttServiceLeaveGroup(
    private val hex: String,
    private val service: PttService,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        core.leaveGroup(Util.unhex(hex), Util.nowMs())
        service.floors.remove(hex)
        if (service.prefs.secondaryGroup == hex) service.prefs.secondaryGroup = ""
        service.markDirty()
    }
}
