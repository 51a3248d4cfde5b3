/*
 * Stateless singleton, so one instance serves every use.
 */
package com.quabevel.rptt

/** Removed-group callback; does nothing. */
internal object PttServiceOpsListenerGroupRemoved : (String) -> Unit {
    override fun invoke(groupHex: String) {
    }
}
