/*
 * A task as the screens show it, built by TaskStore from the org's task frames. Status runs
 * sent → seen → accepted → en_route → on_scene → done, or ends as declined, unable or cancelled.
 */
package com.quabevel.rptt

class TaskUi(
    val id: Long,
    val ref: String,
    val title: String,
    val details: String,
    val priority: String,
    val place: String,
    val lat: Double?,
    val lon: Double?,
    val dueMs: Long?,
    val status: String,
    val mine: Boolean,
    val group: String?,
    val holder: String?,
    val createdBy: String,
    val createdMs: Long,
    /** "optional", "required" or "none". */
    val photos: String,
    val form: FormDef?,
    /** (by, text, ts_ms) */
    val notes: List<Triple<String, String, Long>>,
    val pendingSync: Int,
    val photoCount: Int,
) {
    val open: Boolean get() = status !in setOf("done", "declined", "unable", "cancelled")
    val urgent: Boolean get() = priority == "urgent"
    val pending: Int get() = pendingSync
    val channelName: String? get() = group
    val holderName: String? get() = holder
    /** Not yet taken up: still sent or only seen. */
    val isNew: Boolean get() = open && status in setOf("sent", "seen")

    fun overdue(nowMs: Long): Boolean = open && dueMs != null && dueMs < nowMs

    companion object {
        fun label(status: String): String = when (status) {
            "sent" -> "New"
            "seen" -> "Seen"
            "accepted" -> "Accepted"
            "en_route" -> "En route"
            "on_scene" -> "On scene"
            "done" -> "Done"
            "declined" -> "Declined"
            "unable" -> "Unable"
            "cancelled" -> "Cancelled"
            else -> status
        }

        /** Tasks that want the user: new ones and overdue ones. */
        fun attentionCount(tasks: List<TaskUi>, nowMs: Long): Int = tasks.count { it.isNew || it.overdue(nowMs) }
    }
}
