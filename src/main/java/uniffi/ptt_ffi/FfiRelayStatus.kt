/*
 * Relay connection states, with ordinals 0 to 2 in the order they are declared.
 */
package uniffi.ptt_ffi

/**
 * Connection state of the internet relay layer.
 */
enum class FfiRelayStatus {
    DISCONNECTED,
    AUTHENTICATING,
    READY;
    companion object
}
