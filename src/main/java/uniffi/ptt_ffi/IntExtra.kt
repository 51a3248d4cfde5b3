/*
 * Mutable pair of a name and an integer, with data-class equality.
 */
package uniffi.ptt_ffi

data class IntExtra (
    var name: String,
    var value: Int
) {
    companion object
}
