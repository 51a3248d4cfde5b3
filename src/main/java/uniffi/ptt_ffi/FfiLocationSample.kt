/*
 * Carries one location reading as mutable fields; speed and heading may be null.
 */
package uniffi.ptt_ffi

data class FfiLocationSample (
    var `latE7`: kotlin.Int, 
    var `lonE7`: kotlin.Int, 
    var `accM`: kotlin.UShort, 
    var `speedCms`: kotlin.UShort?, 
    var `headingDeg`: kotlin.UShort?, 
    var `timeMs`: kotlin.ULong
) {
    companion object
}
