/*
 * Four coarse vehicle motion states, whose ordinals follow declaration order from DRIVING.
 */
package uniffi.ptt_ffi

/** Coarse vehicle motion. */

enum class FfiMoveState {
    DRIVING,
    MOVING,
    STILL,
    APPROXIMATE;
    companion object
}
