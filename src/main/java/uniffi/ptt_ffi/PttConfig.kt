/*
 * Holds the settings a core is built with: display name, device kind, clock trust, relay address,
 * maker and model, ordered profile overrides and the default mesh MTU. Every field is a mutable
 * var.
 */
package uniffi.ptt_ffi

/**
 * Core configuration.
 */
public data class PttConfig (
    var `displayName`: kotlin.String, 
    var `deviceKind`: FfiDeviceKind, 
    /**
     * Whether this terminal's clock is trusted.
     */
    var `trustedClock`: kotlin.Boolean, 
    /**
     * Relay address, or `null` when unset.
     */
    var `relayUrl`: kotlin.String?, 
    /**
     * Device manufacturer.
     */
    var `manufacturer`: kotlin.String, 
    /**
     * Device model.
     */
    var `model`: kotlin.String, 
    /**
     * Profile override ids, in order.
     */
    var `profileOverrides`: List<kotlin.String>, 
    /**
     * This device's default mesh-link MTU (bytes).
     */
    var `meshLinkMtuDefault`: kotlin.UInt
) {
    /**
     * Empty companion, so extension functions can be declared on PttConfig's companion.
     */
    public companion object
    
}
