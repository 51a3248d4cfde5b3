/*
 * Creates a group from the trimmed name and the reach flag, then makes it active with the same
 * timestamp.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal class PttServiceCreateGroup(
    private val name: String,
    private val extendedReach: Boolean,
    private val service: PttService,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        val now = Util.nowMs()
        // The trimmed name goes through Util.truncateUtf8 with a limit of 32, and the second
        // argument is null.
        val g = core.createGroupWithReach(Util.truncateUtf8(name.trim(), 32), null, extendedReach, now)
        core.setActiveGroup(g, now)
        service.markDirty()
    }
}
