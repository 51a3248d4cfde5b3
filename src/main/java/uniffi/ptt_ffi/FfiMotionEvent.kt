/*
 * Discrete motion events a device can report. TILT_ON and TILT_OFF mark the start and the end of
 * the same tilt.
 */
package uniffi.ptt_ffi

/**
 * Motion / occurrence events.
 */

enum class FfiMotionEvent {
    /**
     * The device is in free fall.
     */
    FREE_FALL,
    /**
     * A sharp hit or shake.
     */
    IMPACT,
    /**
     * The device is still.
     */
    STILL,
    /**
     * The device is moving.
     */
    MOVING,
    /**
     * A tilt started.
     */
    TILT_ON,
    /**
     * A tilt ended.
     */
    TILT_OFF;
    companion object
}
