/*
 * Relay connection states, with ordinals 0 to 2 in the order they are declared.
 */
package uniffi.ptt_ffi

/**
 * Internet 中继层的连接状态。
 */
enum class FfiRelayStatus {
    DISCONNECTED,
    AUTHENTICATING,
    READY;
    companion object
}
