/*
 * Holds safety-policy settings: noMotionMin and checkInMin may be null, while preAlertS is always
 * set.
 */
package uniffi.ptt_ffi

data class FfiSafetyPolicy (
    var `manDown`: kotlin.Boolean, 
    var `tilt`: kotlin.Boolean, 
    var `noMotionMin`: kotlin.UShort?, 
    var `checkInMin`: kotlin.UShort?, 
    var `preAlertS`: kotlin.UShort, 
    var `locked`: kotlin.Boolean
) {
    companion object
}
