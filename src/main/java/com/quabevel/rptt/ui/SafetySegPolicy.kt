/*
 * Maps a segment choice to a copy of the policy with preAlertS updated. Indexes outside 0..2 throw.
 */
package com.quabevel.rptt.ui

import uniffi.ptt_ffi.FfiSafetyPolicy

// Segment index picks one of the 15/30/60 options.
internal class SafetySegPolicy(private val i: Int) : (FfiSafetyPolicy) -> FfiSafetyPolicy {
    override fun invoke(it: FfiSafetyPolicy) =
        it.copy(preAlertS = listOf(15, 30, 60)[i].toUShort())
}
