/*
 * Core action passing an unhexed group, or null for null hex, to setPriorityGroup.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

private class PttServicePriorityGroup(private val hex: String?) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) = core.setPriorityGroup(hex?.let { Util.unhex(it) })
}
