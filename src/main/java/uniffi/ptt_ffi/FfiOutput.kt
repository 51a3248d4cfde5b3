/*
 * Because the class is sealed, a caller can match exhaustively on Mesh, Relay or RelayDatagram to
 * pick the transport, and every variant carries its payload as raw bytes.
 */
package uniffi.ptt_ffi

// Output the core hands to the app for sending.
public sealed class FfiOutput() {
    
    // Bytes for the mesh, sent over `link` to `target`.
    public data class Mesh(
        val `link`: kotlin.UInt, 
        val `target`: FfiMeshTarget, 
        val `bytes`: kotlin.ByteArray) : FfiOutput() {
        companion object
    }
    
    // Bytes for the relay.
    public data class Relay(
        val `bytes`: kotlin.ByteArray) : FfiOutput() {
        companion object
    }
    
    // A datagram addressed to `host`:`port`.
    public data class RelayDatagram(
        val `host`: kotlin.String, 
        val `port`: kotlin.UShort, 
        val `bytes`: kotlin.ByteArray) : FfiOutput() {
        companion object
    }
    
    /**
     * The empty companion object lets extension functions be attached to FfiOutput itself.
     */
    companion object
}
