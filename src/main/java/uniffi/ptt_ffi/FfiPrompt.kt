/*
 * A closed set of voice prompts: variants with data carry the names and counts to speak, and
 * objects carry nothing, so a `when` over them can be exhaustive.
 */
package uniffi.ptt_ffi

/**
 * Voice prompts.
 */
sealed class FfiPrompt {
    data class GroupName(val name: String) : FfiPrompt()
    data class MeshMode(val nearby: UShort) : FfiPrompt()
    object Online : FfiPrompt()
    /**
     * `battery` is nullable, so a status can be built without a battery value.
     */
    data class Status(val group: String, val online: Boolean, val nearby: UShort, val battery: UByte?, val unread: UInt) : FfiPrompt()
    data class RollCall(val name: String) : FfiPrompt()
    data class EmergencyFrom(val name: String) : FfiPrompt()
    object SosSent : FfiPrompt()
    object CheckedIn : FfiPrompt()
    object LowBattery : FfiPrompt()
    
    companion object
}
