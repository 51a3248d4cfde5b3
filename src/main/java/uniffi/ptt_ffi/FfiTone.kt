/*
 * Enumerates the tones for talk permit, busy, queue, timeouts, connectivity changes, SOS and low
 * battery.
 */
package uniffi.ptt_ffi

enum class FfiTone {
    TALK_PERMIT,
    BUSY,
    QUEUED,
    TIMEOUT_WARNING,
    TIMEOUT,
    CONNECTION_LOST,
    MESH_MODE,
    ONLINE,
    SOS_ALERT,
    SOS_SENT,
    LOW_BATTERY;
    companion object
}
