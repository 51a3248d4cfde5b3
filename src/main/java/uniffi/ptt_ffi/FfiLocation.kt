/*
 * Holds one position fix with a 16-bit unsigned accM.
 */
package uniffi.ptt_ffi

/** A coordinate in fixed-point E7 (1e-7 degrees). */
data class FfiLocation (
    var `latE7`: kotlin.Int, 
    var `lonE7`: kotlin.Int, 
    var `accM`: kotlin.UShort
) {
    companion object
}
