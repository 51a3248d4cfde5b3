/*
 * Returns a copy of the policy with manDown set to the given value.
 */
package com.quabevel.rptt.ui

import uniffi.ptt_ffi.FfiSafetyPolicy

internal object SetManDown : (FfiSafetyPolicy, Boolean) -> FfiSafetyPolicy {
    override fun invoke(p: FfiSafetyPolicy, v: Boolean) = p.copy(manDown = v)
}
