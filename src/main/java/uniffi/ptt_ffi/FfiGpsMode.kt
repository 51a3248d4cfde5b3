/*
 * Lists the four GPS modes, declared from OFF to HIGH, so their ordinals follow that order.
 */
package uniffi.ptt_ffi

enum class FfiGpsMode {
    
    OFF,
    COARSE,
    BALANCED,
    HIGH;
    companion object
}
