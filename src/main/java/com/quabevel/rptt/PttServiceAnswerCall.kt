/*
 * Answers an incoming call through the core, records its hex id among the service's answered
 * calls, stops the ringtone and marks the service dirty.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

/** Accept an incoming call, then stop the ringtone. */
internal class PttServiceAnswerCall(
    private val hex: String,
    private val service: PttService,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        core.answerCall(Util.unhex(hex), Util.nowMs())
        service.answeredCalls.add(hex)
        service.stopRinging()
        service.markDirty()
    }
}
