/*
 * A guard tour: its checkpoints (scanned in order when ordered) and the rounds, each a start and
 * end time in ms.
 */
package com.quabevel.rptt

class TourDef(
    val id: Long,
    val name: String,
    val ordered: Boolean,
    val checkpoints: List<String>,
    val rounds: List<Pair<Long, Long>>,
)
