/*
 * Lists the four sharing modes in a fixed declaration order, which the ordinals follow.
 */
package uniffi.ptt_ffi

/** Location-sharing mode of a group. */
enum class FfiLocationMode {
    SOS_ONLY, 
    ALWAYS_BATTERY_SAVER, 
    ALWAYS_BALANCED, 
    ALWAYS_HIGH_DETAIL;

    companion object
}
