/*
 * Describes one group member; lastSeenMs and status may be null, and equality compares device by
 * array reference.
 */
package uniffi.ptt_ffi

data class FfiMember (
    var `device`: kotlin.ByteArray, 
    var `name`: kotlin.String, 
    var `role`: FfiRole, 
    var `caps`: kotlin.UByte, 
    var `lastSeenMs`: kotlin.ULong?, 
    var `isSelf`: kotlin.Boolean, 
    var `isAdminOnly`: kotlin.Boolean, 
    var `status`: FfiMemberStatus?
) {
    companion object
}
