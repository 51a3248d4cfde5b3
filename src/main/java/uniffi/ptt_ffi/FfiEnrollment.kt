/*
 * Holds enrollment state in mutable fields, and orgName is the only one that may be null.
 */
package uniffi.ptt_ffi

data class FfiEnrollment (
    var `relayUrl`: kotlin.String, 
    var `orgName`: kotlin.String?, 
    var `pending`: kotlin.Boolean
) {
    companion object
}
