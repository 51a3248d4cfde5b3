/*
 * Reads the man-down flag of a safety policy as a function object.
 */
package com.quabevel.rptt.ui

import uniffi.ptt_ffi.FfiSafetyPolicy

internal object ManDownOf : (FfiSafetyPolicy) -> Boolean {
    override fun invoke(it: FfiSafetyPolicy) = it.manDown
}
