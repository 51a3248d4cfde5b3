/*
 * The match needs both the SOS id and the sender bytes to be equal.
 */
package com.quabevel.rptt

/**
 * Matches alerts with this SOS id from this sender.
 */
internal class PttServiceOnSosReceived(
    private val sosId: UInt,
    private val from: ByteArray,
) : (SosAlert) -> Boolean {
    /**
     * contentEquals compares the sender arrays element by element, not by reference.
     */
    override fun invoke(alert: SosAlert): Boolean = alert.sosId == sosId && alert.from.contentEquals(from)
}
