/*
 * Wraps an invite sink so each JSON object handed to it is forwarded on the service's main
 * handler.
 */
package com.quabevel.rptt

import org.json.JSONObject

/** Posts an invite sink call onto the main loop. */
internal class PttServiceInviteTarget(
    private val service: PttService,
    private val sink: (JSONObject) -> Unit,
) : (JSONObject) -> Unit {
    override fun invoke(out: JSONObject) {
        service.mainHandler.post { sink(out) }
    }
}
