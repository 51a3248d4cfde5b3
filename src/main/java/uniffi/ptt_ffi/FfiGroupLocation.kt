/*
 * Pairs a group's id and name with its location mode and sharing flags.
 */
package uniffi.ptt_ffi

/**
 * One group's location-sharing setting.
 * `setBy` is optional and may be null.
 */
data class FfiGroupLocation (
    var `group`: ByteArray, 
    var `groupName`: kotlin.String, 
    var `mode`: FfiLocationMode, 
    var `locked`: kotlin.Boolean, 
    var `setBy`: kotlin.String?, 
    var `locateOnRequest`: kotlin.Boolean
) {
    companion object
}
