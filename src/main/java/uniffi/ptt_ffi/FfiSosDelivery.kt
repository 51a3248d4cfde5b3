/*
 * Reports SOS delivery counts, split into internet and mesh copies, plus mesh peers and whether
 * the last copy was unsent.
 */
package uniffi.ptt_ffi

data class FfiSosDelivery (
    var `copies`: kotlin.UInt, 
    var `internetCopies`: kotlin.UInt, 
    var `meshCopies`: kotlin.UInt, 
    var `meshPeers`: kotlin.UInt, 
    var `lastCopyUnsent`: kotlin.Boolean
) {
    companion object
}
