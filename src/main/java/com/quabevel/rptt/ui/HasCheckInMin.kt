/*
 * True when the policy has a check-in interval set.
 */
package com.quabevel.rptt.ui

import uniffi.ptt_ffi.FfiSafetyPolicy

internal object HasCheckInMin : (FfiSafetyPolicy) -> Boolean {
    override fun invoke(it: FfiSafetyPolicy) = it.checkInMin != null
}
