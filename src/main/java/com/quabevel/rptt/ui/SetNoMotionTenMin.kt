/*
 * Copies the policy, setting noMotionMin to 10 when true and clearing it otherwise.
 */
package com.quabevel.rptt.ui

import uniffi.ptt_ffi.FfiSafetyPolicy

internal object SetNoMotionTenMin : (FfiSafetyPolicy, Boolean) -> FfiSafetyPolicy {
    override fun invoke(p: FfiSafetyPolicy, v: Boolean) =
        p.copy(noMotionMin = (if (v) 10u else null))
}
