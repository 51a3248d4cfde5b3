/*
 * Mutable record of one member's status: a UByte code (0 to 255), a label and a UInt timestamp.
 */
package uniffi.ptt_ffi

/**
 * Per-member status: a status code, a label and the timestamp it was
 * written at.
 */
data class FfiMemberStatus(
    var `code`: kotlin.UByte,
    var `label`: kotlin.String,
    var `timestamp`: kotlin.UInt,
) {
    companion object
}
