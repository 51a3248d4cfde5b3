/*
 * Carries a sharing schedule; equals and hashCode compare days by array reference, not contents.
 */
package uniffi.ptt_ffi

data class FfiLocationSchedule (
    var `days`: kotlin.ByteArray, 
    var `from`: kotlin.String, 
    var `to`: kotlin.String, 
    var `tz`: kotlin.String
) {
    companion object
}
