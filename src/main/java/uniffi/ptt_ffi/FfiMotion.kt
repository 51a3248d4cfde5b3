/*
 * Three-valued motion state, with UNKNOWN kept apart from STILL and MOVING.
 */
package uniffi.ptt_ffi

/** Activity — device in motion or at rest. */

enum class FfiMotion {
    UNKNOWN,
    STILL,
    MOVING;
    companion object
}
