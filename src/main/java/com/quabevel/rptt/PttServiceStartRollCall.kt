/*
 * Starts a roll call on the first active group at the current time; throws
 * IllegalStateExceptionNoGroup when no group is active.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal object PttServiceStartRollCall : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        val group = core.groups().firstOrNull { it.active }
            ?: throw PttService.IllegalStateExceptionNoGroup()
        core.startRollCall(group.id, Util.nowMs())
    }
}
