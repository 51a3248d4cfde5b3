/*
 * Parsed provisioning data: groups come as raw byte arrays, and the relay URL and profile override
 * are nullable.
 */
package uniffi.ptt_ffi

/**
 * Result of parsing a provisioning bundle.
 */
data class FfiProvisionResult (
    var kitName: kotlin.String, 
    var deviceName: kotlin.String, 
    var groups: List<kotlin.ByteArray>, 
    var relayUrl: kotlin.String?, 
    var profileOverride: kotlin.String?
) {
    
    companion object
}
