/*
 * Turns delivery counts, retry state and acknowledgement into the band title, subtitle, status row
 * and a sent flag. An acknowledgement outranks copy counts for the title and subtitle.
 */
package com.quabevel.rptt.ui

/**
 * The wording for the sender's SOS status. Derived only from how many copies went where,
 * whether the last one is still trying, and whether anyone acknowledged.
 */
fun sosStatusText(
    internetCopies: Int,
    meshCopies: Int,
    meshPeers: Int,
    lastCopyUnsent: Boolean,
    active: Boolean,
    ackedBy: String?,
): SosStatusText {
    // An acknowledgement counts as delivery even with zero recorded copies.
    val anyDelivery = internetCopies > 0 || meshCopies > 0 || ackedBy != null
    val title = when {
        ackedBy != null -> "ACKNOWLEDGED"
        anyDelivery -> "SOS SENT"
        else -> "NOT SENT YET"
    }
    val sub = when {
        ackedBy != null -> "Your team and dispatch have been alerted."
        anyDelivery -> "Your team and dispatch are being alerted."
        else -> "No connection. Your phone keeps trying and sends it by itself."
    }
    val statusRow = when {
        internetCopies > 0 && meshCopies > 0 -> "Sent over internet and to $meshPeers nearby"
        internetCopies > 0 -> "Sent over internet"
        meshCopies > 0 ->
            "Sent to $meshPeers nearby (no internet)\nThey pass it on to the team and dispatch."
        // Reached only for an acknowledgement with no counted copies.
        ackedBy != null -> "Sent"
        else -> "Not sent yet: no internet and nobody nearby\nMove toward signal or other people."
    }
    // For example, one internet copy, still active, unacknowledged, last copy unsent gives "Sent
    // over internet" plus the still-trying line.
    val stillRetrying = anyDelivery && active && ackedBy == null && lastCopyUnsent
    val row = if (stillRetrying) "$statusRow\nNo connection right now: still trying." else statusRow
    return SosStatusText(title, sub, row, anyDelivery)
}
