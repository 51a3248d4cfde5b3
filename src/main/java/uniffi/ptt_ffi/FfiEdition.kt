/*
 * Lists the three editions; the empty companion object lets other code attach extensions to the
 * type.
 */
package uniffi.ptt_ffi

enum class FfiEdition {
    CONSUMER,
    KIT,
    ENTERPRISE;
    companion object
}
