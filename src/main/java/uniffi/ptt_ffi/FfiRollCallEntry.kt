/*
 * One roll-call entry whose timestamp is nullable; as a data class, `equals` compares the `device`
 * ByteArray by reference, not by content.
 */
package uniffi.ptt_ffi

/**
 * One entry in a roll call.
 */
data class FfiRollCallEntry (
    var device: kotlin.ByteArray, 
    var name: kotlin.String, 
    var timestamp: kotlin.UInt?
) {
    
    companion object
}
