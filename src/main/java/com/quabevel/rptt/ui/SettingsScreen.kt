/*
 * Maps each location mode to its settings label. The when is exhaustive, so a new enum value will
 * not compile until it gets a label.
 */
package com.quabevel.rptt.ui

import uniffi.ptt_ffi.FfiLocationMode

fun locationModeLabel(m: FfiLocationMode): String = when (m) {
    FfiLocationMode.SOS_ONLY -> "Only during SOS"
    FfiLocationMode.ALWAYS_BATTERY_SAVER -> "Always \u00b7 Save battery"
    FfiLocationMode.ALWAYS_BALANCED -> "Always \u00b7 Normal"
    FfiLocationMode.ALWAYS_HIGH_DETAIL -> "Always \u00b7 Most accurate"
}
