/*
 * Holds one group's full state as a mutable record: id bytes, name, edition, key epoch, role and
 * reach flags, members, transport state and private-call details.
 */
package uniffi.ptt_ffi

/**
 * Data-class equality and hashCode treat the ByteArray fields id and callPeer by reference, so
 * equal bytes in distinct arrays compare unequal.
 */
data class FfiGroup (
    var `id`: ByteArray, 
    var `name`: kotlin.String, 
    var `edition`: FfiEdition, 
    var `channel`: kotlin.UByte?, 
    var `keyEpoch`: kotlin.UInt, 
    var `isAdmin`: kotlin.Boolean, 
    var `openInvites`: kotlin.Boolean, 
    var `extendedReach`: kotlin.Boolean, 
    var `hasRelay`: kotlin.Boolean, 
    var `members`: List<FfiMember>, 
    var `state`: FfiTransportState, 
    var `active`: kotlin.Boolean, 
    var `secondary`: kotlin.Boolean, 
    var `scanned`: kotlin.Boolean, 
    var `priority`: kotlin.Boolean, 
    var `privateCall`: kotlin.Boolean, 
    var `callIncoming`: kotlin.Boolean, 
    var `callPeerName`: kotlin.String, 
    var `callPeer`: ByteArray
) {
    companion object
}
