/*
 * Chooses which neighbours receive an outgoing frame, with each neighbour named by a ULong id.
 * Because the class is sealed, a `when` over All, One and AllExcept must cover all three cases, so
 * adding a target forces every such switch to be updated.
 */
package uniffi.ptt_ffi

/**
 * Target receiver(s) for an outgoing frame: a single neighbour
 * ([One]), every neighbour ([All]) or every neighbour but one
 * ([AllExcept]).
 */

sealed class FfiMeshTarget {
    companion object
    
    /**
     * Deliver this exact frame to every directly-connected
     * neighbour.
     */
    object All : FfiMeshTarget()
    
    /**
     * Deliver this exact frame to every directly-connected
     * neighbour except `neighbour`.
     */
    data class AllExcept(
        val `neighbour`: kotlin.ULong,
        ) : FfiMeshTarget() {
        companion object
    }
    
    /**
     * Deliver this exact frame to a specific neighbour.
     */
    data class One(
        val `neighbour`: kotlin.ULong,
        ) : FfiMeshTarget() {
        companion object
    }
    

}
