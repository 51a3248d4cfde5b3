/*
 * Sends a key code and whether it is down to the core, with the current time.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

/** Forward a key press or release to the core. */
internal class PttServiceInputKey(
    private val code: Int,
    private val down: Boolean,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        core.inputKey(code, down, Util.nowMs())
    }
}
