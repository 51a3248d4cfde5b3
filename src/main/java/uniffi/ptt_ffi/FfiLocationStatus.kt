/*
 * Reports sharing state and groups; omitted arguments default to an empty sharedWith, a null
 * schedule, an open window and zero trail points.
 */
package uniffi.ptt_ffi

data class FfiLocationStatus (
    var `sharing`: kotlin.Boolean, 
    var `groups`: List<FfiGroupLocation>, 
    var `sharedWith`: List<kotlin.String> = listOf(), 
    var `schedule`: FfiLocationSchedule? = null, 
    var `scheduleText`: kotlin.String? = null, 
    var `windowOpen`: kotlin.Boolean = true, 
    var `offlineTrailPoints`: kotlin.UInt = 0u
) {
    companion object
}
