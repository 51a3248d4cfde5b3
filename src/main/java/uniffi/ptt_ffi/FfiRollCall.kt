/*
 * One roll call, identified by `rcId` with start time `startedMs`, with its entries split into
 * answered and missing lists.
 */
package uniffi.ptt_ffi

/**
 * Roll-call record.
 */
data class FfiRollCall (
    var rcId: kotlin.UInt, 
    var startedMs: kotlin.ULong, 
    var answered: List<FfiRollCallEntry>, 
    var missing: List<FfiRollCallEntry>
) {
    
    companion object
}
