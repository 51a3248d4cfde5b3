/*
 * Stateless helpers for location sharing in work hours. They convert a timestamp to local weekday
 * and minute of the day, and build the sharing note and the settings lines.
 */
package com.quabevel.rptt

import java.time.Instant
import java.time.ZoneId

/** The work-hours gate's arithmetic and labels. */
object LocationWindow {

    /** Local weekday (1 = Monday) and minutes-of-day at `ms` in `tz`; 0 to 0 if the zone is invalid. */
    fun localTime(tz: String, ms: Long): Pair<Int, Int> = try {
        val zoned = Instant.ofEpochMilli(ms).atZone(ZoneId.of(tz))
        // For example, Tuesday at 14:30 gives 2 to 870.
        zoned.dayOfWeek.value to (zoned.hour * 60 + zoned.minute)
    } catch (_: Exception) { 0 to 0 }

    /** The location sharing note, naming who it is shared with. */
    fun note(sharedWith: List<String>, hasSchedule: Boolean): String {
        // An empty list gives just "Location shared", without naming anyone.
        val who = if (sharedWith.isEmpty()) "Location shared" else "Location shared with " + sharedWith.joinToString(", ")
        return if (hasSchedule) "$who · work hours" else who
    }

    /** Settings lines: the schedule, if any, and the count of positions waiting to send. */
    fun settingsLines(scheduleText: String?, waiting: Int): List<String> = buildList {
        scheduleText?.let { add("Work hours only · $it") }
        // Zero or negative counts add no line, so the result can be an empty list.
        if (waiting > 0) add(if (waiting == 1) "1 position waiting to send" else "$waiting positions waiting to send")
    }
}
