/*
 * Fixes the boolean of a two-argument setter, so ChangeSafetyPolicy(SetTilt, true) returns a
 * copy with tilt on.
 */
package com.quabevel.rptt.ui

import uniffi.ptt_ffi.FfiSafetyPolicy

internal class ChangeSafetyPolicy(
    private val change: (FfiSafetyPolicy, Boolean) -> FfiSafetyPolicy,
    private val v: Boolean,
) : (FfiSafetyPolicy) -> FfiSafetyPolicy {
    override fun invoke(it: FfiSafetyPolicy) = change(it, v)
}
