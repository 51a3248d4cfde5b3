/*
 * Stateless singleton that calls pttUp on the core with the current time.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

internal object PttServicePttUp : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        core.pttUp(Util.nowMs())
    }
}
