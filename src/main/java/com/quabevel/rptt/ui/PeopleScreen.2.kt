/*
 * Answers per-peer questions from the shared UiState: which name to show, which messages form the
 * private thread, and whether this device may show the map. Peers are matched by comparing
 * Util.hex of each member's device bytes with the given string.
 */
package com.quabevel.rptt.ui

import android.content.Context
import android.os.Build
import com.quabevel.rptt.ChatItem
import com.quabevel.rptt.UiState
import com.quabevel.rptt.Util
import uniffi.ptt_ffi.profileIsRadio

// Resolves a peer's display name from group membership first, then from received private messages.
fun peerName(s: UiState, peerHex: String): String {
    // The first matching member in any group wins over any name taken from chat.
    for (group in s.groups) {
        for (member in group.members) {
            if (Util.hex(member.device) == peerHex) {
                return member.name
            }
        }
    }
    for (item in s.chat) {
        // Own messages are skipped, so only a name on a message the peer sent is used.
        if (item.groupHex == null && item.peerHex == peerHex && !item.mine) {
            return item.fromName
        }
    }
    return "Unknown"
}

// The private (non-group) conversation with one peer.
fun privateItems(s: UiState, peerHex: String): List<ChatItem> =
    s.chat.filter { it.groupHex == null && it.peerHex == peerHex }

// The map needs at least 300dp on the smallest side and is never offered on radio devices.
fun mapAllowed(ctx: Context): Boolean {
    if (ctx.resources.configuration.smallestScreenWidthDp < 300) {
        return false
    }
    return try {
        !profileIsRadio(Build.MANUFACTURER ?: "", Build.MODEL ?: "", emptyList())
    } catch (e: Exception) {
        false
    }
}
