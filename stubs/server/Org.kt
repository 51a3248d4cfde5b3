/*
 * STAND-IN organisation server: answers the DeviceOps JSON carried in relay DEVICE frames, from
 * the org file it is started with (org.json beside this file: name, channels, settings, invite
 * policy, supervisors by display name, forms, tours with checkpoint codes, map servers, preset
 * one-time codes, preset tasks from dispatch: title, details, priority, place, lat, lon, channel (group hex),
 * photos "optional|required|none", form (a form id)). A device is a member once it enrolls with
 * a code; other devices get nothing but refusals. Frame names and fields are the ones DeviceOps.kt
 * and TaskStore.kt use.
 *
 * Enrollment (the only frames defined here; the native core stand-in sends and reads them, its side
 * is stubs/ptt_ffi/src/org.rs; DeviceOps sees the answers only as frames it ignores):
 *   link     rptt://enroll#code=<CODE>&relay=<relay URL, %-encoded>&org=<org name, %-encoded>
 *   request  {"t":"enroll","code":"<CODE>"}                    as a DEVICE frame after HELLO
 *   answer   {"t":"enrolled","org":"<name>","channels":[{"id":"<group hex>","name":"..."}],"pending":false}
 *            channels are ENTERPRISE channels to join; pending=true waits for an admin (Org.approve)
 *   refusal  {"t":"enroll_refused","message":"..."}            unknown, used or expired code
 *   revoked  {"t":"revoked"}                                   Org.revoke: the device is no member now
 * A code works once. Codes come from a member's invite request (pending when org.json
 * invite.approval is true), from org.json "codes" (no expiry) or from Org.issueInvite (tests), both
 * never pending. After an answer the device gets what a member gets on hello.
 * Ids in JSON are the relay's ids, lowercase hex: group ids (channels, task_supervise, assign.group)
 * and device ids (the HELLO id: task_supervise members, assign.device). map_servers "self" = this
 * server's HTTP base.
 *
 * DeviceOps frames answered:
 *   hello        -> config (settings, locked, invite, servers=[relay], map_servers), forms, tours,
 *                   task_supervise (supervisors), a task frame for each of its tasks, tasks{ids}
 *                   (a pending member gets pending{org, invited_by} instead)
 *   invite       -> invite{client_id, ok, id, link, expires_ms}, or ack{ok:false, message};
 *                   invite_used{id, name, pending} to the inviter when the code is used
 *   invite_cancel-> the code is dropped
 *   form, scan   -> ack{kind:"form"|"scan", client_id, ok[, checkpoint, progress[{done,total,tour}]]}
 *   task_create  -> ack{kind:"task_create", ref}; task frames to its targets (assign.group: every
 *                   member given that channel, first to accept; assign.device: that device) and to
 *                   the creator (supervisors only: org.json "supervisors" are display names)
 *   task_step, task_note -> ack{kind:"task"|"task_note"}; the task frame again to all involved
 *   task_photo   -> ack{kind:"task_photo", photo:<client_id>, seq, stored}; stored on the last part
 *   config_ack, telemetry -> only logged
 * Every frame received is kept in [log] with "_from" (device hex) added.
 */
package stubs.server

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class Org(
    private val cfg: JSONObject,
    private val lock: Any,
    private val relayUrl: () -> String,
    private val httpBase: () -> String,
    private val send: (hex: String, json: String) -> Boolean,
) {
    class Member(val hex: String, var name: String, var pending: Boolean, val invitedBy: String, val groups: Set<String>)
    class Code(val id: Long, val code: String, val groups: List<String>, val issuer: String?, val expiresMs: Long)
    class Task(val id: Long, val title: String, val details: String, val priority: String,
               val creator: String, val group: String?, val device: String?, val createdMs: Long,
               val place: String = "", val photos: String = "optional", val form: JSONObject? = null,
               val lat: Double? = null, val lon: Double? = null) {
        var status = "sent"
        var holder: String? = null
        val notes = JSONArray()
        val photoData = ArrayList<ByteArray>()
    }

    val name: String = cfg.optString("name", "Stand-in Org")
    private val channels: Map<String, String> = LinkedHashMap<String, String>().apply {
        cfg.optJSONArray("channels")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { put(it.optString("id").lowercase(), it.optString("name")) }
        }
    }
    private val supervisors: Set<String> = strings(cfg.optJSONArray("supervisors")).toSet()
    private val invitePolicy: JSONObject = cfg.optJSONObject("invite") ?: JSONObject().put("allowed", true)

    val members = LinkedHashMap<String, Member>()
    val codes = HashMap<String, Code>()
    val tasks = LinkedHashMap<Long, Task>()
    val log = CopyOnWriteArrayList<JSONObject>()
    private val scanned = HashMap<String, MutableSet<String>>()        // "<device>/<tour id>" -> checkpoint names
    private val uploads = HashMap<String, ByteArrayOutputStream>()   // photo client_id -> parts so far
    private var nextId = 100L

    init {
        for (c in strings(cfg.optJSONArray("codes"))) codes[c.uppercase()] = Code(++nextId, c.uppercase(), emptyList(), null, Long.MAX_VALUE)
        cfg.optJSONArray("tasks")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { t ->
                val task = Task(++nextId, t.optString("title"), t.optString("details"), t.optString("priority", "normal"),
                    "", t.optString("channel").lowercase(), null, System.currentTimeMillis(), t.optString("place"),
                    t.optString("photos", "optional"), forms().firstOrNull { it.optLong("id") == t.optLong("form") },
                    t.optDouble("lat").takeIf { !it.isNaN() }, t.optDouble("lon").takeIf { !it.isNaN() })
                tasks[task.id] = task
            }
        }
    }

    fun isChannel(groupHex: String) = groupHex in channels

    /** A one-time enrollment link for all (or the given) channels, as an admin would hand out. */
    fun issueInvite(groups: List<String> = emptyList(), minutes: Int = 10): String = synchronized(lock) {
        link(newCode(groups, null, minutes))
    }

    /** An admin approves a pending member: approved, then what a member gets on hello. */
    fun approve(hex: String) = synchronized(lock) {
        val m = members[hex] ?: return@synchronized
        if (!m.pending) return@synchronized
        m.pending = false
        send(hex, obj("approved").toString())
        welcome(m)
        superviseAll(except = hex)
    }

    /** The device is no member now: it gets revoked, and its channels are no longer given to it. */
    fun revoke(hex: String) = synchronized(lock) {
        if (members.remove(hex) != null) send(hex, obj("revoked").toString())
    }

    /** Sends any DeviceOps frame (lock config, group_removed, incident, disabled, report...) to one member or all. */
    fun push(json: String, hex: String? = null) = synchronized(lock) {
        (if (hex != null) listOf(hex) else members.keys.toList()).forEach { send(it, json) }
    }

    /** One DEVICE frame from a device that said HELLO (called under the lock). */
    fun onFrame(hex: String, deviceName: String, text: String) {
        val m = try { JSONObject(text) } catch (_: Exception) { return }
        log.add(JSONObject(text).put("_from", hex))
        val t = m.optString("t")
        if (t == "enroll") return enroll(hex, deviceName, m.optString("code"))
        val me = members[hex]
        if (me == null || me.pending) {
            if (t == "hello" && me != null) send(hex, pendingFrame(me))
            else if (m.has("client_id")) reply(hex, ack(m, t, false, if (me == null) "This radio is not enrolled." else "Waiting for approval."))
            return
        }
        me.name = deviceName
        when (t) {
            "hello" -> welcome(me)
            "invite" -> invite(me, m)
            "invite_cancel" -> codes.values.removeAll { it.id == m.optLong("id") && it.issuer == hex }
            "form" -> {
                val known = forms().any { it.optLong("id") == m.optLong("form") }
                reply(hex, ack(m, "form", known, if (known) null else "Unknown form"))
            }
            "scan" -> scan(me, m)
            "task_create" -> createTask(me, m)
            "task_step" -> step(me, m)
            "task_note" -> note(me, m)
            "task_photo" -> photo(me, m)
        }
    }

    // ---- enrollment and invites ----

    private fun enroll(hex: String, deviceName: String, code: String) {
        val c = codes[code.trim().uppercase()]
        if (c == null || c.expiresMs < System.currentTimeMillis()) {
            send(hex, obj("enroll_refused").put("message", "This code is not valid. Ask for a new one.").toString())
            return
        }
        codes.remove(c.code)
        val pending = c.issuer != null && invitePolicy.optBoolean("approval", true)
        val inviter = c.issuer?.let { members[it]?.name } ?: name
        val granted = channels.filter { c.groups.isEmpty() || it.key in c.groups }.ifEmpty { channels }
        val m = Member(hex, deviceName, pending, inviter, granted.keys)
        members[hex] = m
        val chans = JSONArray()
        granted.forEach { (id, n) -> chans.put(JSONObject().put("id", id).put("name", n)) }
        send(hex, obj("enrolled").put("org", name).put("channels", chans).put("pending", pending).toString())
        c.issuer?.let { send(it, obj("invite_used").put("id", c.id).put("name", deviceName).put("pending", pending).toString()) }
        if (pending) send(hex, pendingFrame(m)) else { welcome(m); superviseAll(except = hex) }
    }

    private fun invite(me: Member, m: JSONObject) {
        if (!invitePolicy.optBoolean("allowed") && me.name !in supervisors) {
            reply(me.hex, ack(m, "invite", false, "Your organisation does not allow invites from this radio."))
            return
        }
        val c = newCode(strings(m.optJSONArray("groups")).map { it.lowercase() }, me.hex, invitePolicy.optInt("minutes", 10))
        reply(me.hex, obj("invite").put("client_id", m.optString("client_id")).put("ok", true)
            .put("id", c.id).put("link", link(c)).put("expires_ms", c.expiresMs))
    }

    private fun newCode(groups: List<String>, issuer: String?, minutes: Int): Code {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var text: String
        do { text = (1..8).map { abc.random() }.joinToString("") } while (text in codes)
        return Code(++nextId, text, groups, issuer, System.currentTimeMillis() + minutes * 60_000L).also { codes[text] = it }
    }

    private fun link(c: Code) = "rptt://enroll#code=${c.code}&relay=${enc(relayUrl())}&org=${enc(name)}"

    private fun pendingFrame(m: Member) = obj("pending").put("org", name).put("invited_by", m.invitedBy).toString()

    // ---- what a member gets on hello ----

    private fun welcome(m: Member) {
        val hex = m.hex
        val servers = JSONArray().put(relayUrl())
        val maps = JSONArray(strings(cfg.optJSONArray("map_servers")).map { if (it == "self") httpBase() else it })
        send(hex, obj("config").put("ver", cfg.optLong("ver", 1)).put("settings", cfg.optJSONObject("settings") ?: JSONObject())
            .put("locked", cfg.optBoolean("locked")).put("lock_message", cfg.optString("lock_message"))
            .put("invite", invitePolicy).put("servers", servers).put("map_servers", maps).toString())
        send(hex, obj("forms").put("forms", JSONArray(forms())).toString())
        send(hex, obj("tours").put("tours", cfg.optJSONArray("tours") ?: JSONArray()).toString())
        if (m.name in supervisors) send(hex, superviseFrame(hex))
        val mine = tasks.values.filter { hex in involved(it) }
        mine.forEach { send(hex, taskFrame(it, hex)) }
        send(hex, obj("tasks").put("ids", JSONArray(mine.map { it.id })).toString())
    }

    private fun superviseFrame(hex: String): String {
        val groups = JSONArray()
        channels.forEach { (id, n) ->
            val people = JSONArray()
            members.values.filter { !it.pending && it.hex != hex && id in it.groups }
                .forEach { people.put(JSONObject().put("id", it.hex).put("name", it.name)) }
            groups.put(JSONObject().put("group", id).put("name", n).put("members", people))
        }
        return obj("task_supervise").put("groups", groups).toString()
    }

    private fun superviseAll(except: String) =
        members.values.filter { !it.pending && it.name in supervisors && it.hex != except }.forEach { send(it.hex, superviseFrame(it.hex)) }

    // ---- forms and tours ----

    private fun forms(): List<JSONObject> = cfg.optJSONArray("forms")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()

    private fun scan(me: Member, m: JSONObject) {
        val code = m.optString("code").trim().removePrefix("airptt-cp:")
        val tours = cfg.optJSONArray("tours") ?: JSONArray()
        for (i in 0 until tours.length()) {
            val tour = tours.optJSONObject(i) ?: continue
            val cps = tour.optJSONArray("checkpoints") ?: continue
            val names = (0 until cps.length()).mapNotNull { cps.optJSONObject(it) }
            val cp = names.firstOrNull { it.optString("code") == code } ?: continue
            val done = scanned.getOrPut("${me.hex}/${tour.optLong("id")}") { HashSet() }
            done.add(cp.optString("name"))
            val progress = JSONObject().put("done", done.size).put("total", names.size).put("tour", tour.optString("name"))
            reply(me.hex, ack(m, "scan", true).put("checkpoint", cp.optString("name")).put("progress", JSONArray().put(progress)))
            return
        }
        reply(me.hex, ack(m, "scan", false, "Not a checkpoint").put("code", code))
    }

    // ---- tasks ----

    private fun createTask(me: Member, m: JSONObject) {
        val assign = m.optJSONObject("assign") ?: JSONObject()
        val group = assign.optString("group").lowercase().ifEmpty { null }
        val device = assign.optString("device").lowercase().ifEmpty { null }
        val problem = when {
            me.name !in supervisors -> "Only supervisors can create tasks."
            group == null && device == null -> "Pick who does it."
            group != null && group !in channels -> "Unknown channel."
            device != null && members[device]?.pending != false -> "Unknown person."
            else -> null
        }
        if (problem != null) return reply(me.hex, ack(m, "task_create", false, problem))
        val t = Task(++nextId, m.optString("title"), m.optString("details"), m.optString("priority", "normal"),
            me.hex, if (device == null) group else null, device, System.currentTimeMillis())
        tasks[t.id] = t
        reply(me.hex, ack(m, "task_create", true).put("ref", ref(t)))
        broadcast(t)
    }

    private fun step(me: Member, m: JSONObject) {
        val t = tasks[m.optLong("id")]?.takeIf { me.hex in involved(it) }
            ?: return reply(me.hex, ack(m, "task", false, "Unknown task."))
        val step = m.optString("step")
        val holder = t.holder
        if (step == "accepted" && holder != null && holder != me.hex)
            return reply(me.hex, ack(m, "task", false, "${members[holder]?.name ?: "Someone"} already has it."))
        if (step == "accepted") t.holder = me.hex
        if (step != "seen" || t.status == "sent") t.status = step
        m.optString("reason").takeIf { it.isNotBlank() }?.let { t.notes.put(noteJson(me, "$step: $it")) }
        reply(me.hex, ack(m, "task", true))
        broadcast(t)
    }

    private fun note(me: Member, m: JSONObject) {
        val t = tasks[m.optLong("id")]?.takeIf { me.hex in involved(it) }
            ?: return reply(me.hex, ack(m, "task_note", false, "Unknown task."))
        t.notes.put(noteJson(me, m.optString("text")))
        reply(me.hex, ack(m, "task_note", true))
        broadcast(t)
    }

    private fun photo(me: Member, m: JSONObject) {
        val cid = m.optString("client_id")
        val t = tasks[m.optLong("id")]?.takeIf { me.hex in involved(it) }
            ?: return reply(me.hex, ack(m, "task_photo", false, "Unknown task."))
        val seq = m.optInt("seq")
        val buf = if (seq == 0) ByteArrayOutputStream().also { uploads[cid] = it } else uploads[cid]
            ?: return reply(me.hex, ack(m, "task_photo", false, "Photo parts out of order."))
        buf.write(Base64.getDecoder().decode(m.optString("data")))
        val stored = seq + 1 >= m.optInt("total", 1)
        reply(me.hex, ack(m, "task_photo", true).put("photo", cid).put("seq", seq).put("stored", stored))
        if (stored) { uploads.remove(cid); t.photoData.add(buf.toByteArray()); broadcast(t) }
    }

    /** Devices that see the task: its target (or the members of its channel) and its creator. */
    private fun involved(t: Task): Set<String> = (if (t.device != null) setOf(t.device)
        else members.values.filter { !it.pending && t.group in it.groups }.map { it.hex }.toSet()) + t.creator

    private fun broadcast(t: Task) = involved(t).forEach { send(it, taskFrame(t, it)) }

    private fun taskFrame(t: Task, hex: String): String {
        val o = JSONObject().put("id", t.id).put("ref", ref(t)).put("title", t.title).put("details", t.details)
            .put("priority", t.priority).put("place", t.place).put("status", t.status).put("mine", t.holder == hex)
            .put("created_by", members[t.creator]?.name ?: "Dispatch").put("created_ms", t.createdMs)
            .put("photos", t.photos).put("photo_count", t.photoData.size).put("notes", t.notes)
        t.form?.let { o.put("form", it) }
        t.lat?.let { o.put("lat", it) }
        t.lon?.let { o.put("lon", it) }
        t.group?.let { o.put("group_name", channels[it]) }
        t.holder?.let { o.put("holder", JSONObject().put("name", members[it]?.name ?: "")) }
        return obj("task").put("task", o).toString()
    }

    private fun ref(t: Task) = "T-${t.id}"

    private fun noteJson(me: Member, text: String) = JSONObject().put("by", me.name).put("text", text)
        .put("ts_ms", System.currentTimeMillis()).put("dispatch", me.name in supervisors)

    // ---- helpers ----

    private fun reply(hex: String, o: JSONObject) { send(hex, o.toString()) }

    private fun ack(m: JSONObject, kind: String, ok: Boolean, message: String? = null): JSONObject =
        obj("ack").put("kind", kind).put("client_id", m.optString("client_id")).put("ok", ok)
            .apply { if (message != null) put("message", message) }

    private fun obj(t: String) = JSONObject().put("t", t)

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun strings(a: JSONArray?): List<String> = if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }
}
