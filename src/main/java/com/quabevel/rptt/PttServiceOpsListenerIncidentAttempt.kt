/*
 * Polls once a second until the core lists the incident group, then makes it active, speaks the
 * name and shows a toast. The tries counter is a field of this runnable, so it persists each time
 * the same instance is reposted.
 */
package com.quabevel.rptt

/**
 * Switches to the incident group once the core knows it, retrying once a
 * second up to 30 times.
 */
class PttServiceOpsListenerIncidentAttempt(
    private val service: PttService,
    private val groupHex: String,
    private val name: String,
) : Runnable {
    private var tries = 0

    override fun run() {
        // With no core, the attempt ends without counting or rescheduling.
        val core = service.core ?: return
        val known = core.groups().any { g -> Util.hex(g.id) == groupHex }
        if (!known) {
            tries++
            if (tries < 30) service.handler.postDelayed(this, 1000)
            return
        }
        service.setActiveGroup(groupHex)
        service.feedback.speak("Incident group $name")
        service.toast("Switched to incident group $name")
    }
}
