/*
 * Closed set of warning kinds, so a when over them can be exhaustive; five cases are data classes
 * with their own fields, while ClockUntrusted is a single shared instance carrying none.
 */
package uniffi.ptt_ffi

sealed class FfiWarning {
    data class ClockSkew(
        val group: ByteArray,
        val sender: ByteArray,
        val skewMs: Long,
        val count: UInt
    ) : FfiWarning() {
        /**
         * Empty companions give extension functions a place to attach to each type.
         */
        companion object
    }

    object ClockUntrusted : FfiWarning()
    
    data class Dropped(
        val reason: String,
        val count: UInt
    ) : FfiWarning() {
        companion object
    }

    data class KeyUpdateNoEntry(
        val group: ByteArray
    ) : FfiWarning() {
        companion object
    }

    data class RelayError(
        val code: String
    ) : FfiWarning() {
        companion object
    }

    data class TableFull(
        val what: String
    ) : FfiWarning() {
        companion object
    }

    companion object
}
