/*
 * Answers the group's roll call through the core with the current time, then cancels the
 * notification with id 1490.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.PttCore

/** Answer a roll call for the group, then clear its notification. */
internal class PttServiceAnswerRollCall(
    private val groupHex: String,
    private val service: PttService,
) : (PttCore) -> Unit {
    override fun invoke(core: PttCore) {
        core.answerRollCall(Util.unhex(groupHex), Util.nowMs())
        // Any failure while cancelling is swallowed, so it cannot reach the caller once the answer
        // has been sent.
        try {
            service.notificationManager.cancel(1490)
        } catch (_: Exception) {
        }
    }
}
