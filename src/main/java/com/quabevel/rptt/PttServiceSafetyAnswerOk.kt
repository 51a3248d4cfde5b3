/*
 * Stateless singleton that sends the safety OK answer with the current time.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

/** Answer a safety check with "I'm OK". */
internal object PttServiceSafetyAnswerOk : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        core.safetyAnswerOk(Util.nowMs())
    }
}
