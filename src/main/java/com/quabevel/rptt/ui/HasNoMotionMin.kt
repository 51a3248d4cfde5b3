/*
 * True when the policy has a no-motion minute value set.
 */
package com.quabevel.rptt.ui

import uniffi.ptt_ffi.FfiSafetyPolicy

internal object HasNoMotionMin : (FfiSafetyPolicy) -> Boolean {
    override fun invoke(it: FfiSafetyPolicy) = it.noMotionMin != null
}
