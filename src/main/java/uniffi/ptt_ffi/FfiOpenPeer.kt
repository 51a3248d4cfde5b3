/*
 * Mutable value record pairing a peer's id with its nickname.
 */
package uniffi.ptt_ffi

public data class FfiOpenPeer (
    var `id`: kotlin.String,
    var `nickname`: kotlin.String,
) {
    companion object
}
