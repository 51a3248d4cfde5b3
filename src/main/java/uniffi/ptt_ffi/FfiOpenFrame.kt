/*
 * Outgoing frame bytes plus an optional link id to skip. Data-class equality compares the
 * ByteArray by reference.
 */
package uniffi.ptt_ffi

/**
 * A wire frame to send back out. `exceptLink`, when set, names the
 * link to skip; `null` means no link is skipped.
 */

data class FfiOpenFrame(
    var `bytes`: kotlin.ByteArray,
    var `exceptLink`: kotlin.ULong?,
) {
    companion object
}
