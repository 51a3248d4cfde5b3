package com.quabevel.rptt

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client-side task store. Tasks received from the server persist in
 * filesDir/tasks.json, and any task action (status step, note, create) is held
 * in an outbox until the server acknowledges it. Photos upload in parts from
 * filesDir/task_photos, each part sent after the previous one's ack.
 */
class TaskStore(
    private val context: Context,
    private val send: (String) -> Unit,
    private val listener: Listener,
) {

    /**
     * Callbacks the store fires after its own state has changed: changed after almost every
     * mutation, taskArrived only from the "task" message, and notice for short texts meant for the
     * user.
     */
    interface Listener {
        fun changed()
        fun taskArrived(t: TaskUi)
        fun notice(text: String)
    }

    /**
     * Keeps insertion order and holds the raw wire JSON. step and note edit these objects in
     * place, and a later "task" message for the same id replaces them.
     */
    private val tasks = LinkedHashMap<Long, JSONObject>()      // server copy, id -> wire task
    /**
     * An entry stays here until onPlainAck sees an ack with its client_id. Until then flush
     * resends it each time it runs, and save persists it.
     */
    private val outbox = LinkedHashMap<String, JSONObject>()   // client_id -> task_step/task_note/task_create
    /**
     * The key is also the photo file name in dir and the client_id sent with each task_photo part.
     */
    private val photos = LinkedHashMap<String, PhotoJob>()     // client_id -> photo upload in flight
    private var supervise: List<SuperviseGroup> = emptyList()  // last task_supervise reply

    /**
     * next is the seq of the next part to send. It runs from 0 up to total, and sendPart drops the
     * job once next reaches total.
     */
    class PhotoJob(val taskId: Long, val path: String, val total: Int, var next: Int)

    private val dir = File(context.filesDir, "task_photos").apply { mkdirs() }
    private val file = File(context.filesDir, "tasks.json")

    /**
     * State is restored here, before any message or action can reach the store.
     */
    init {
        load()
    }

    /** Handles task-category server messages; false if non-task. */
    fun onMessage(o: JSONObject): Boolean {
        when (o.optString("t")) {
            "task_supervise" -> {
                // A missing groups array gives an empty list, and entries that are not objects are
                // skipped.
                val groups = o.optJSONArray("groups") ?: JSONArray()
                supervise = (0 until groups.length())
                    .mapNotNull { groups.optJSONObject(it) }
                    .map { g ->
                        val members = g.optJSONArray("members") ?: JSONArray()
                        SuperviseGroup(
                            group = g.optString("group"),
                            name = g.optString("name"),
                            members = (0 until members.length())
                                .mapNotNull { members.optJSONObject(it) }
                                .map { it.optString("id") to it.optString("name") },
                        )
                    }
                listener.changed()
            }
            "task" -> {
                // A "task" message with no task object is still claimed as handled.
                val task = o.optJSONObject("task") ?: return true
                val id = task.optLong("id")
                // This is checked before the insert, so taskArrived fires only for ids not already
                // held. A repeat copy silently replaces the local one, including any optimistic
                // edits.
                val fresh = !tasks.containsKey(id)
                tasks[id] = task
                save()
                val ui = toUi(task)
                // Notify on first arrival of a task still asking for a response.
                if (fresh && ui.open && ui.status in setOf("sent", "seen")) listener.taskArrived(ui)
                listener.changed()
            }
            "tasks" -> {
                val ids = HashSet<Long>()
                val arr = o.optJSONArray("ids") ?: JSONArray()
                for (i in 0 until arr.length()) ids.add(arr.optLong(i))
                // Drop tasks the server no longer lists, except ones that still have
                // an unsent action in the outbox.
                tasks.keys.retainAll { ids.contains(it) || outbox.values.any { ob -> ob.optLong("id") == it } }
                // The list also acts as a resync point: after pruning, flush resends every outbox
                // entry and the next wanted part of each upload.
                save()
                flush()
                listener.changed()
            }
            "task_removed" -> {
                // Outbox entries for the removed id are left in place and still get resent.
                tasks.remove(o.optLong("id"))
                save()
                listener.changed()
            }
            else -> return false
        }
        return true
    }

    /** Handles task-category acks; false if not ours (caller handles it). */
    fun onAck(o: JSONObject): Boolean {
        val kind = o.optString("kind")
        val pending = photos[o.optString("client_id")]
        // This ack is a rejection only when ok is present and false, because ok defaults to true
        // here. It is tested before kind, so a rejection with any kind ends the upload.
        if (pending != null && !o.optBoolean("ok", true)) {
            // A rejected photo is dropped, its file deleted, and the user told.
            photos.remove(o.optString("client_id"))
            File(pending.path).delete()
            listener.notice(o.optString("message").ifEmpty { "Photo not accepted" })
            save()
            listener.changed()
            return true
        }
        // These kinds always return true, even when nothing matches them, so the caller never sees
        // them.
        if (kind !in setOf("task", "task_note", "task_create", "task_photo")) {
            // Other kinds are claimed only if their client_id is in the outbox.
            val claimed = outbox.containsKey(o.optString("client_id"))
            if (claimed) onPlainAck(o)
            return claimed
        }
        if (kind == "task_photo") {
            // Photo progress acks name the upload by "photo", not client_id. An unknown id is
            // claimed and ignored.
            val cid = o.optString("photo")
            val job = photos[cid] ?: return true
            if (o.optBoolean("stored")) {
                photos.remove(cid)
                File(job.path).delete()
                listener.notice("Photo sent")
            } else {
                // For example, an ack for seq 2 sets next to 3 and sends part 3. If next reaches
                // total, sendPart drops the job instead.
                job.next = o.optInt("seq") + 1
                sendPart(cid, job)
            }
            save()
            listener.changed()
            return true
        }
        onPlainAck(o)
        return true
    }

    private fun onPlainAck(o: JSONObject) {
        val cid = o.optString("client_id")
        // A duplicate or unknown ack finds nothing and does nothing.
        val act = outbox.remove(cid) ?: return
        // Here a missing ok counts as failure, unlike the photo check in onAck.
        if (!o.optBoolean("ok")) listener.notice(o.optString("message").ifEmpty { "Not accepted" })
        else if (act.optString("t") == "task_create") listener.notice("Task ${o.optString("ref")} sent")
        save()
        listener.changed()
    }

    fun step(id: Long, step: String, reason: String?, answers: Map<String, Any?>?, lat: Double?, lon: Double?) {
        // A step for an id that is not held is dropped without queueing anything.
        val task = tasks[id] ?: return
        val msg = JSONObject().put("t", "task_step").put("id", id).put("step", step)
            .put("client_id", UUID.randomUUID().toString()).put("at", System.currentTimeMillis())
        if (!reason.isNullOrBlank()) msg.put("reason", reason)
        // Null answers become JSONObject.NULL so their keys stay in data.
        if (answers != null) msg.put("data", JSONObject().also { d -> answers.forEach { (k, v) -> d.put(k, v ?: JSONObject.NULL) } })
        // Position is sent only when both coordinates are present.
        if (lat != null && lon != null) msg.put("lat", lat).put("lon", lon)
        // Optimistic local update; "seen" only applies over "sent".
        if (step != "seen" || task.optString("status") == "sent") {
            task.put("status", step)
            // Accepting also marks the task as mine locally, before the server confirms it.
            if (step == "accepted") task.put("mine", true)
        }
        val cid = msg.getString("client_id")
        // The message is queued and saved before send, so it survives a restart and flush resends
        // it if this send is lost.
        outbox[cid] = msg
        save()
        send(msg.toString())
        listener.changed()
    }

    fun note(id: Long, text: String) {
        val msg = JSONObject().put("t", "task_note").put("id", id).put("text", text)
            .put("client_id", UUID.randomUUID().toString()).put("at", System.currentTimeMillis())
        // A note is queued even for an unknown id. Only a held task gets the local copy.
        tasks[id]?.let {
            // A task without a notes array gets one attached, so later notes append to it.
            val notes = it.optJSONArray("notes") ?: JSONArray().also { a -> it.put("notes", a) }
            notes.put(JSONObject().put("by", "Me").put("text", text).put("ts_ms", System.currentTimeMillis()).put("dispatch", false))
        }
        val cid = msg.getString("client_id")
        outbox[cid] = msg
        save()
        send(msg.toString())
        listener.changed()
    }

    fun create(title: String, details: String, urgent: Boolean, assignKey: String, assignId: String) {
        // A create carries no id, so toUi never counts it toward any task's pendingSync.
        val msg = JSONObject().put("t", "task_create").put("client_id", UUID.randomUUID().toString())
            .put("title", title).put("details", details).put("priority", if (urgent) "urgent" else "normal")
            .put("assign", JSONObject().put(assignKey, assignId))
        val cid = msg.getString("client_id")
        outbox[cid] = msg
        save()
        send(msg.toString())
        listener.changed()
    }

    /** Takes ownership of [jpeg] (a raw capture) and starts uploading it. */
    fun addPhoto(id: Long, jpeg: File) {
        val cid = UUID.randomUUID().toString()
        val f = File(dir, "$cid.jpg")
        // If the rename fails, the capture is copied and then deleted, so the store ends up owning
        // the only copy either way.
        if (!jpeg.renameTo(f)) {
            jpeg.copyTo(f, overwrite = true)
            jpeg.delete()
        }
        // Ceiling division gives the part count. A 100000-byte file gives (100000+36863)/36864 = 3
        // parts. An empty file gives 0, which is raised to 1 so one empty part still goes out.
        val total = (((f.length() + PART - 1) / PART).toInt()).coerceAtLeast(1)
        val job = PhotoJob(id, f.path, total, 0)
        photos[cid] = job
        save()
        sendPart(cid, job)
        listener.changed()
    }

    /** Sends the next part of [job]; drops the job if its file is gone or all
        parts have gone out. */
    private fun sendPart(cid: String, job: PhotoJob) {
        val f = File(job.path)
        // This drops the job from the map only. Saving and notifying are left to the caller.
        if (!f.isFile || job.next >= job.total) {
            photos.remove(cid) // file vanished or fully sent — nothing to (re)upload
            return
        }
        val chunk = try {
            FileInputStream(f).use { ins ->
                ins.skip(job.next.toLong() * PART)
                val buf = ByteArray(PART)
                val n = ins.read(buf)
                // copyOf trims the buffer to the bytes read. A read of nothing sends an empty
                // part.
                if (n <= 0) ByteArray(0) else buf.copyOf(n)
            }
        } catch (e: Exception) {
            Log.w(TAG, "photo part: ${e.message}")
            // A read failure keeps the job and sends nothing, so the next flush tries the same
            // part again.
            return
        }
        val msg = JSONObject().put("t", "task_photo").put("id", job.taskId)
            .put("client_id", cid).put("seq", job.next).put("total", job.total)
            .put("data", Base64.encodeToString(chunk, Base64.NO_WRAP)).toString()
        send(msg)
    }

    /** On reconnect: resend pending actions and the next wanted part of each upload. */
    fun flush() {
        // Entries are resent in the order they were queued.
        outbox.values.forEach { send(it.toString()) }
        // Iterate a copy: sendPart may drop finished or missing jobs.
        photos.toList().forEach { (cid, job) -> sendPart(cid, job) }
    }

    fun list(): List<TaskUi> = tasks.values.map { toUi(it) }.sortedWith(
        compareByDescending<TaskUi> { it.open }.thenByDescending { it.urgent }.thenByDescending { it.createdMs },
    )

    fun get(id: Long): TaskUi? = tasks[id]?.let { toUi(it) }

    private fun toUi(t: JSONObject): TaskUi {
        val id = t.optLong("id")
        val notes = t.optJSONArray("notes") ?: JSONArray()
        val notesUi = (0 until notes.length()).mapNotNull { notes.optJSONObject(it) }
            .map { Triple(it.optString("by"), it.optString("text"), it.optLong("ts_ms")) }
        // Pending sync: outbox entries plus queued photo uploads for this task.
        val pending = outbox.values.count { it.optLong("id") == id } + photos.values.count { it.taskId == id }
        val form = t.optJSONObject("form")?.let { f ->
            val fields = f.optJSONArray("fields") ?: JSONArray()
            FormDef(
                id = f.optLong("id"), name = f.optString("name"), intro = f.optString("intro"),
                fields = (0 until fields.length()).mapNotNull { fields.optJSONObject(it) }.map { fd ->
                    val opts = fd.optJSONArray("options") ?: JSONArray()
                    FormField(fd.optString("id"), fd.optString("label"), fd.optString("type"),
                        fd.optBoolean("required"), (0 until opts.length()).map { opts.optString(it) })
                },
            )
        }
        // Returns null when the key is missing, JSON null, or not numeric, since optDouble gives
        // NaN in that case.
        fun num(k: String): Double? = if (t.isNull(k) || !t.has(k)) null else t.optDouble(k).takeIf { !it.isNaN() }
        return TaskUi(
            id = id, ref = t.optString("ref"), title = t.optString("title"),
            details = t.optString("details"), priority = t.optString("priority", "normal"),
            place = t.optString("place"), lat = num("lat"), lon = num("lon"),
            dueMs = if (t.isNull("due_ms")) null else t.optLong("due_ms").takeIf { it > 0 },
            status = t.optString("status"), mine = t.optBoolean("mine"),
            group = if (t.isNull("group_name")) null else t.optString("group_name").takeIf { it.isNotEmpty() },
            holder = t.optJSONObject("holder")?.optString("name"), createdBy = t.optString("created_by"),
            createdMs = t.optLong("created_ms"), photos = t.optString("photos", "optional"),
            form = form, notes = notesUi, pendingSync = pending, photoCount = t.optInt("photo_count") + photos.values.count { it.taskId == id },
        )
    }

    private fun save() {
        try {
            val root = JSONObject()
                .put("tasks", JSONArray(tasks.values.toList()))
                .put("outbox", JSONArray(outbox.values.toList()))
                .put("photos", JSONArray(photos.map { (cid, j) ->
                    JSONObject().put("cid", cid).put("task", j.taskId).put("path", j.path)
                        .put("total", j.total).put("next", j.next)
                }))
            // Writing to a temp file and then renaming means the old tasks.json is replaced in one
            // step instead of being rewritten in place. Any failure is only logged.
            val tmp = File("${file.path}.tmp")
            tmp.writeText(root.toString())
            tmp.renameTo(file)
        } catch (e: Exception) {
            Log.w(TAG, "save: ${e.message}")
        }
    }

    private fun load() {
        try {
            if (!file.isFile) return
            val root = JSONObject(file.readText())
            val ta = root.optJSONArray("tasks") ?: JSONArray()
            // If ids repeat, the last entry wins.
            for (i in 0 until ta.length()) ta.optJSONObject(i)?.let { tasks[it.optLong("id")] = it }
            val oa = root.optJSONArray("outbox") ?: JSONArray()
            for (i in 0 until oa.length()) oa.optJSONObject(i)?.let { outbox[it.optString("client_id")] = it }
            val pa = root.optJSONArray("photos") ?: JSONArray()
            for (i in 0 until pa.length()) pa.optJSONObject(i)?.let {
                // next is not stored on reload and starts at 0, so a restored upload resends from
                // the first part once flush runs.
                photos[it.optString("cid")] = PhotoJob(it.optLong("task"), it.optString("path"), it.optInt("total"), 0)
            }
        } catch (e: Exception) {
            // A corrupt file is logged, and whatever was read before the error stays loaded.
            Log.w(TAG, "load: ${e.message}")
        }
    }

    /** Wipes all task state, including stored photo files. */
    fun clear() {
        tasks.clear(); outbox.clear(); photos.clear(); supervise = emptyList()
        file.delete()
        // This also deletes files of uploads still in flight, whose jobs were just cleared.
        dir.listFiles()?.forEach { it.delete() }
        listener.changed()
    }

    /** The most recent task_supervise result; empty until one arrives. */
    fun supervised(): List<SuperviseGroup> = supervise

    companion object {
        private const val TAG = "TaskStore"
        /** Upload part size — raw bytes per base64 part. */
        const val PART = 36 * 1024
    }
}
