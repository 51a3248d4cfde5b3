/*
 * Bundles a safety snapshot of armed and locked flags, the active policy, the current phase, and
 * an optional userChoice policy.
 */
package uniffi.ptt_ffi

data class FfiSafetyStatus (
    var `armed`: kotlin.Boolean, 
    var `needsSensor`: kotlin.Boolean, 
    var `policy`: FfiSafetyPolicy, 
    var `locked`: kotlin.Boolean, 
    var `setBy`: kotlin.String?, 
    var `userChoice`: FfiSafetyPolicy?, 
    var `phase`: FfiSafetyPhase, 
    var `nextCheckInMs`: kotlin.ULong?
) {
    companion object
}
