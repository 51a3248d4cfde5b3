/*
 * Lists the reasons a PreAlert safety phase can carry.
 */
package uniffi.ptt_ffi

enum class FfiSafetyReason {
    MAN_DOWN,
    TILT,
    NO_MOTION,
    MISSED_CHECK_IN;
    companion object
}
