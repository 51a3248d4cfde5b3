/*
 * Models floor state as a closed sealed set, so a when expression that covers all four cases needs
 * no else branch.
 */
package uniffi.ptt_ffi

sealed class FfiFloor {
    
    
    
    object Idle : FfiFloor()
    
    
    
    
    
    object Requesting : FfiFloor()
    
    
    /**
     * The only state that carries data: the sender's name and whether the sender is verified.
     */
    data class Receiving(
        val `senderName`: kotlin.String, 
        val `verified`: kotlin.Boolean
         ) : FfiFloor() {
        companion object
    }
    
    object Talking : FfiFloor()
    
    companion object
}
