/*
 * Mutable record of a received roll call; since `from` is a ByteArray, the generated data-class
 * equality compares it by reference, not by content.
 */
package uniffi.ptt_ffi

public data class FfiPendingRollCall (
    // The roll call's id.
    var `rcId`: kotlin.UInt, 
    // The peer who requested it.
    var `from`: kotlin.ByteArray, 
    // The requester's display name.
    var `fromName`: kotlin.String, 
    // When it arrived, in milliseconds.
    var `receivedMs`: kotlin.ULong, 
    // Whether the user has already answered it.
    var `answered`: kotlin.Boolean
) {
    companion object
}
