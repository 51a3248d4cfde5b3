/*
 * The lone-worker prompt on screen: a pre-alert (reason set) counting down to an automatic SOS, or
 * a check-in that is due (reason null). "I'm OK" answers either one.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.FfiSafetyReason

class SafetyAlertUi(val reason: FfiSafetyReason?, val deadlineMs: Long)
