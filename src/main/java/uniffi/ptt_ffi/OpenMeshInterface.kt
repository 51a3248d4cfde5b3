/*
 * Declares the operations OpenMesh exposes, so callers can depend on this contract instead of the
 * native-backed class. Most operations take the caller's current time in milliseconds and return
 * an FfiOpenOutput.
 */
package uniffi.ptt_ffi

interface OpenMeshInterface {
    
    fun `announceNow`(`nowMs`: kotlin.ULong, `linkCount`: kotlin.UInt): FfiOpenOutput
    
    fun `leave`(`nowMs`: kotlin.ULong): FfiOpenOutput
    
    fun `maxTextBytes`(): kotlin.UInt
    
    fun `myId`(): kotlin.String
    
    fun `nickname`(): kotlin.String
    
    fun `onFrame`(`link`: kotlin.ULong, `bytes`: kotlin.ByteArray, `nowMs`: kotlin.ULong): FfiOpenOutput
    
    fun `peers`(`nowMs`: kotlin.ULong): List<FfiOpenPeer>
    
    fun `sendText`(`text`: kotlin.String, `nowMs`: kotlin.ULong): FfiOpenOutput
    
    fun `setNickname`(`nickname`: kotlin.String)
    
    fun `tick`(`nowMs`: kotlin.ULong, `linkCount`: kotlin.UInt): FfiOpenOutput
    
    companion object
}
