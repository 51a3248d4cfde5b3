/*
 * The quick statuses a member can send to a channel, by code, and which of them are urgent.
 */
package com.quabevel.rptt

object StatusSet {
    val field: List<Pair<Int, String>> = listOf(
        1 to "Available", 2 to "Busy", 3 to "On my way", 4 to "On scene",
        5 to "Need assistance", 6 to "Emergency",
    )

    fun isUrgent(code: Int): Boolean = code == 5 || code == 6
}
