/*
 * Bundles the frames to send with the events to report, and either list may be empty.
 */
package uniffi.ptt_ffi

/**
 * Outbound frames + out-of-band events.
 */

data class FfiOpenOutput(
    var `frames`: List<FfiOpenFrame>,
    var `events`: List<FfiOpenEvent>,
) {
    companion object
}
