/*
 * Side-effects that travel beside the wire frames: chat messages, peers coming up and peers going
 * away. The class is sealed, so consumers can switch exhaustively over the three subclasses.
 */
package uniffi.ptt_ffi

/**
 * Out-of-band side-effects emitted alongside the wire frames in
 * [`FfiOpenOutput`].
 */

sealed class FfiOpenEvent {
    companion object
    
    /**
     * A chat message arrived from a member.
     * `mine` is `true` for messages authored by the local node.
     */
    data class Message(
        val fromId: kotlin.String,
        val nickname: kotlin.String,
        val text: kotlin.String,
        val timestampMs: kotlin.ULong,
        val verified: kotlin.Boolean,
        val mine: kotlin.Boolean,
        ) : FfiOpenEvent() {
        /**
         * timestampMs is an unsigned millisecond count, and verified and mine are independent
         * flags.
         */
        companion object
    }
    
    /**
     * A peer went away.
     */
    data class PeerGone(
        val `id`: kotlin.String,
        ) : FfiOpenEvent() {
        /**
         * Names the departed peer only by its string id, not by a full FfiOpenPeer.
         */
        companion object
    }
    
    /**
     * A peer came up.
     */
    data class PeerUp(
        val `peer`: FfiOpenPeer,
        ) : FfiOpenEvent() {
        companion object
    }
    

}
