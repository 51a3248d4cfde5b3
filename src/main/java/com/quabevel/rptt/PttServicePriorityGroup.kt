/*
 * Core action passing an unhexed group, or an empty array for null hex, to setPriorityGroup.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal class PttServicePriorityGroup(private val hex: String?) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) = core.setPriorityGroup(hex?.let { Util.unhex(it) } ?: ByteArray(0))
}
