/*
 * The quick statuses a member can send to a channel, by code, and which of them are urgent.
 */
package com.quabevel.rptt

object StatusSet {
    val statuses: List<Pair<Int, String>> = listOf(
        1 to "OK", 2 to "On my way", 3 to "On scene", 4 to "Busy",
        5 to "Back at base", 6 to "Need help", 7 to "Emergency",
    )

    fun isUrgent(code: Int): Boolean = code == 6 || code == 7
}
