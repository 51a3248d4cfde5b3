/*
 * Copies the policy, setting checkInMin to 30 when true and clearing it otherwise.
 */
package com.quabevel.rptt.ui

import uniffi.ptt_ffi.FfiSafetyPolicy

internal object SetCheckInThirtyMin : (FfiSafetyPolicy, Boolean) -> FfiSafetyPolicy {
    override fun invoke(p: FfiSafetyPolicy, v: Boolean) =
        p.copy(checkInMin = (if (v) 30u else null))
}
