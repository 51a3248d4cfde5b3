/*
 * Models the safety phase as Idle, a PreAlert that carries its reason and deadline, or a due
 * check-in that carries its deadline.
 */
package uniffi.ptt_ffi

sealed class FfiSafetyPhase {
    
    object Idle : FfiSafetyPhase()
    
    data class PreAlert(
        val reason: FfiSafetyReason,
        val deadlineMs: kotlin.ULong
    ) : FfiSafetyPhase() {
        companion object
    }
    
    data class CheckInDue(
        val deadlineMs: kotlin.ULong
    ) : FfiSafetyPhase() {
        companion object
    }
    

    companion object
}
