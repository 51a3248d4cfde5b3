/*
 * Lists the three transport states: IP only, both, or mesh only.
 */
package uniffi.ptt_ffi

enum class FfiTransportState {
    IP_ONLY,
    BOTH,
    MESH_ONLY;

    companion object
}
