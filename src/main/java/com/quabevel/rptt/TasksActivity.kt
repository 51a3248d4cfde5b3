/*
 * Shows a task board bound to PttService: either a list of open and finished tasks, or the detail
 * of one task with its step buttons, notes and photos. The activity registers itself as the
 * service's UI listener, and every onUiChanged call builds a compact key from the parts of uiState
 * being shown, rebuilding the body only when that key changes. Taps on rows, back and new intents
 * switch openId and clear sig so the next call always redraws. Accept, decline, progress, notes,
 * creation and form-gated completion all go through service calls, whose state changes come back
 * through onUiChanged. Photos come from a camera or picker intent, are shrunk on a worker thread,
 * and are then handed to the service for the task saved in photoFor.
 */
package com.quabevel.rptt

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.quabevel.rptt.ui.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * The task board. The list shows open tasks first, earlier ones below; a task can be opened,
 * answered, and its required form filled before "Done".
 */
class TasksActivity : Activity(), PttService.UiListener {
    /**
     * Set only between onServiceConnected and onStop or disconnect; every action calls through it
     * with ?. so a tap while unbound sends nothing.
     */
    var service: PttService? = null
    /**
     * Comes from the launching intent, then changes through row taps and back(); onUiChanged drops
     * it to -1 when the task no longer exists in uiState.
     */
    private var openId = -1L          // <0: list view, otherwise the open task
    private lateinit var title: TextView
    private lateinit var body: LinearLayout
    /**
     * Key of the last rendered body; every computed key starts with "t" or "l", so setting it to
     * "" forces the next onUiChanged to rebuild.
     */
    private var sig = ""
    /**
     * Id of the task waiting for a photo result, -1 when none; it is saved in the bundle so a
     * result delivered to a recreated activity still knows its task.
     */
    private var photoFor = -1L

    /**
     * Both formats follow the device locale, e.g. "14:05" and, in English, "Tue 14:05".
     */
    private val time = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dayTime = SimpleDateFormat("EEE HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openId = intent.getLongExtra(EXTRA_ID, -1)
        // Without saved state no photo is pending.
        photoFor = savedInstanceState?.getLong("photoFor", -1) ?: -1
        val root = linear(true).apply {
            setBackgroundColor(Theme.bg); setPadding(dp(12), dp(8), dp(12), 0)
        }
        val top = linear(false).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(roundIconButton(R.drawable.ic_chevron_left, 48, 0, 0, "Back") { back() },
            lp(dp(48), dp(48)))
        title = tv("TASKS", 30f, Theme.text, bold = true)
        top.addView(title, m(LinearLayout.LayoutParams(0, WRAP, 1f), dp(10), 0, 0, 0))
        root.addView(top, lp(MATCH, dp(56)))
        val scroll = ScrollView(this)
        body = linear(true).apply { setPadding(0, dp(8), 0, dp(24)) }
        scroll.addView(body, android.widget.FrameLayout.LayoutParams(MATCH, WRAP))
        root.addView(scroll, LinearLayout.LayoutParams(MATCH, 0, 1f))
        setContentView(root)
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // A new intent to the running instance switches to the requested task, or to the list when
        // the id is absent.
        openId = i.getLongExtra(EXTRA_ID, -1); sig = ""; onUiChanged()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putLong("photoFor", photoFor)
    }

    override fun onStart() {
        super.onStart()
        // The listener is added only once the connection arrives, and onStop removes it before
        // unbinding, so callbacks stop while not visible.
        bindService(Intent(this, PttService::class.java), conn, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        service?.removeListener(this)
        // unbindService throws IllegalArgumentException when the connection was never bound; that
        // case is ignored.
        try { unbindService(conn) } catch (_: IllegalArgumentException) {}
        service = null
        super.onStop()
    }

    @Deprecated("Deprecated in Java") override fun onBackPressed() = back()

    private val conn = object : android.content.ServiceConnection {
        override fun onServiceConnected(n: android.content.ComponentName, b: android.os.IBinder) {
            // The cast only works for an in-process LocalBinder; onUiChanged then draws the first
            // screen.
            service = (b as PttService.LocalBinder).getService()
            service?.addListener(this@TasksActivity); onUiChanged()
        }
        override fun onServiceDisconnected(n: android.content.ComponentName) { service = null }
    }

    private fun back() {
        // From a task detail, back returns to the list; from the list it closes the activity.
        if (openId >= 0) { openId = -1; sig = ""; onUiChanged() } else finish()
    }

    override fun onUiChanged() {
        // Nothing is drawn until the service is bound; the connection callback calls this again.
        val st = service?.uiState ?: return
        val task = if (openId >= 0) st.tasks.find { it.id == openId } else null
        // Example keys: task 7 accepted with 1 note, 0 pending, 2 photos gives
        // "t7|accepted|1|0|2"; a list of task 7 accepted and task 8 sent with 1 pending, plus 2
        // supervise groups, gives "l7accepted0, 8sent12". Only these fields decide whether the
        // body is rebuilt.
        val s = if (task != null) {
            "t${task.id}|${task.status}|${task.notes.size}|${task.pending}|${task.photoCount}"
        } else {
            "l" + st.tasks.joinToString { "${it.id}${it.status}${it.pending}" } +
                st.taskSupervise.size
        }
        if (s == sig) return
        sig = s
        body.removeAllViews()
        // When the open task has vanished the key was already computed as a list key, so the list
        // is drawn and sig matches it.
        if (openId >= 0 && task == null) openId = -1
        if (task != null) renderTask(task) else renderList(st)
    }

    // --------------------------------------------------------------------- list

    private fun renderList(st: UiState) {
        title.text = "TASKS"
        // Only users with supervise groups can create tasks.
        if (st.taskSupervise.isNotEmpty()) {
            body.addView(button("New task", BtnStyle.PRIMARY) { createTask(st.taskSupervise) },
                m(lp(MATCH, dp(52)), 0, 0, 0, dp(12)))
        }
        // partition keeps uiState order inside each half.
        val (open, done) = st.tasks.partition { it.open }
        if (open.isEmpty()) {
            body.addView(tv("No open tasks. New tasks from your dispatcher show up here.", 15f, Theme.textMuted),
                m(lp(MATCH, WRAP), 0, dp(8), 0, dp(8)))
        }
        open.forEach { body.addView(row(it), m(lp(MATCH, WRAP), 0, 0, 0, dp(8))) }
        if (done.isNotEmpty()) {
            body.addView(label("Earlier today"), m(lp(MATCH, WRAP), 0, dp(16), 0, dp(6)))
            done.forEach { body.addView(row(it), m(lp(MATCH, WRAP), 0, 0, 0, dp(8))) }
        }
    }

    private fun row(t: TaskUi): View {
        val v = linear(true).apply {
            setPadding(dp(14), dp(12), dp(14), dp(12))
            // Urgent tasks that are still open get a thicker red border; closed urgent tasks keep
            // the normal border but still show the URGENT label.
            background = ripple(shape(Theme.surface, 6f, if (t.urgent && t.open) Theme.red else Theme.line,
                if (t.urgent && t.open) 2f else 1f))
        }
        val head = linear(false).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(tv(t.ref, 13f, Theme.textMuted), lp(WRAP, WRAP))
        if (t.urgent) head.addView(tv("  URGENT", 13f, Theme.redText).apply { typeface = Typeface.DEFAULT_BOLD },
            lp(WRAP, WRAP))
        head.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        // Any pending count above zero adds " · sending" after the status label.
        head.addView(tv(TaskUi.label(t.status) +
            if (t.pending > 0) " · sending" else "",
            13f, statusColor(t.status)), lp(WRAP, WRAP))
        v.addView(head, lp(MATCH, WRAP))
        v.addView(tv(t.title, 18f, Theme.text).apply { typeface = Typeface.DEFAULT_BOLD },
            m(lp(MATCH, WRAP), 0, dp(4), 0, 0))
        // Empty place, missing channel and missing due time are dropped, e.g. "Dock 4 · #Ops · due
        // Tue 14:05".
        val sub = listOf(t.place.ifEmpty { null },
            t.channelName?.let { "#$it" },
            t.dueMs?.let { "due ${dayTime.format(Date(it))}" })
            .filterNotNull().joinToString(" · ")
        if (sub.isNotEmpty()) v.addView(tv(sub, 14f, Theme.textMuted),
            m(lp(MATCH, WRAP), 0, dp(2), 0, 0))
        // Clearing sig makes the detail draw even if the list key would otherwise match.
        v.setOnClickListener { openId = t.id; sig = ""; onUiChanged() }
        return v
    }

    /**
     * Any status not listed, for example "declined" or "unable", shows in red.
     */
    private fun statusColor(s: String) = when (s) {
        "done" -> Theme.text
        "en_route", "on_scene", "accepted" -> Theme.rx
        "seen", "sent" -> Theme.amber
        else -> Theme.redText
    }

    // ------------------------------------------------------------------- detail

    private fun renderTask(t: TaskUi) {
        // Step buttons need the service, so the detail is left empty while unbound.
        val svc = service ?: return
        title.text = t.ref
        // Opening a task still marked "sent" reports "seen" through the service on each render
        // while the status stays "sent".
        if (t.status == "sent") svc.taskStep(t.id, "seen")
        if (t.urgent) body.addView(tv("URGENT", 15f, Theme.redText).apply { typeface = Typeface.DEFAULT_BOLD },
            lp(MATCH, WRAP))
        body.addView(tv(t.title, 24f, Theme.text).apply { typeface = Typeface.DEFAULT_BOLD },
            m(lp(MATCH, WRAP), 0, dp(2), 0, dp(4)))
        // Holder name appears only when someone else holds the task, e.g. "Accepted · <holder> ·
        // sending…".
        val whoState = TaskUi.label(t.status) +
            (t.holderName?.let { if (!t.mine) " · $it" else "" } ?: "") +
            if (t.pending > 0) " · sending…" else ""
        body.addView(tv(whoState, 15f, statusColor(t.status)), lp(MATCH, WRAP))
        if (t.details.isNotBlank()) body.addView(tv(t.details, 16f, Theme.text),
            m(lp(MATCH, WRAP), 0, dp(10), 0, 0))
        // Meta lines, with empty place, missing channel and missing due time skipped; the "From"
        // line is always shown.
        listOf(
            t.place.ifEmpty { null },
            t.channelName?.let { "Channel $it" },
            t.dueMs?.let { "Due ${dayTime.format(Date(it))}" },
            "From ${t.createdBy} at ${time.format(Date(t.createdMs))}",
        ).filterNotNull().forEach {
            body.addView(tv(it, 14f, Theme.textMuted), m(lp(MATCH, WRAP), 0, dp(4), 0, 0))
        }

        // Navigation: the destination, out to the phone's own maps app.
        if (t.lat != null && t.lon != null) {
            val nav = linear(false)
            nav.addView(button("Navigate", BtnStyle.OUTLINE) { navigate(t) },
                m(LinearLayout.LayoutParams(0, dp(48), 1f), 0, 0, dp(6), 0))
            nav.addView(button("Show on map", BtnStyle.OUTLINE) {
                // lat and lon were checked non-null above, so the !! cannot fail here.
                startActivity(Intent(this, MapActivity::class.java)
                    .putExtra(MapActivity.EXTRA_LAT, t.lat!!)
                    .putExtra(MapActivity.EXTRA_LON, t.lon!!)
                    .putExtra(MapActivity.EXTRA_LABEL, t.ref))
            }, m(LinearLayout.LayoutParams(0, dp(48), 1f), dp(6), 0, 0, 0))
            body.addView(nav, m(lp(MATCH, WRAP), 0, dp(12), 0, 0))
        }

        // The step buttons, as big targets. Available steps differ for the holder and for
        // everyone else.
        val steps = linear(true)
        // Holder, or anyone while the task is unassigned; this decides the note button and the
        // "Someone else" message.
        val canOffer = t.mine || t.status in setOf("sent", "seen")
        if (t.open) {
            // Anyone may accept or decline while the task is still sent or seen.
            if (t.status in setOf("sent", "seen")) {
                steps.addView(bigButton("Accept", BtnStyle.PRIMARY) { svc.taskStep(t.id, "accepted") })
                steps.addView(bigButton("Decline", BtnStyle.OUTLINE) {
                    // The decline reason is optional, so an empty string can be sent.
                    askReason("Decline ${t.ref}?", required = false) { svc.taskStep(t.id, "declined", it) }
                })
            } else if (t.mine) {
                // After accepting, the holder may go en route or straight to on scene; on scene
                // adds no further progress button.
                when (t.status) {
                    "accepted" -> {
                        steps.addView(bigButton("En route", BtnStyle.PRIMARY) { svc.taskStep(t.id, "en_route") })
                        steps.addView(bigButton("On scene", BtnStyle.OUTLINE) { svc.taskStep(t.id, "on_scene") })
                    }
                    "en_route" -> steps.addView(bigButton("On scene", BtnStyle.PRIMARY) { svc.taskStep(t.id, "on_scene") })
                }
            }
        }
        // Done and Unable are offered only to the holder of an active task; Done becomes the
        // primary button once on scene.
        if (t.open && t.mine && t.status in setOf("accepted", "en_route", "on_scene")) {
            steps.addView(bigButton("Done", if (t.status == "on_scene") BtnStyle.PRIMARY else BtnStyle.OUTLINE) {
                finishTask(t)
            })
            steps.addView(bigButton("Unable to do it", BtnStyle.OUTLINE) {
                askReason("Why can't you do it?", required = true) { svc.taskStep(t.id, "unable", it) }
            })
        }
        if (steps.childCount > 0) body.addView(steps, m(lp(MATCH, WRAP), 0, dp(14), 0, 0))
        // Shown for an open task held by someone else.
        if (!canOffer && t.open) body.addView(tv("Someone else has this task.", 14f, Theme.textMuted),
            m(lp(MATCH, WRAP), 0, dp(8), 0, 0))

        // Photos and notes, while the task is open.
        val side = linear(false)
        // The photo button is only for the holder, and only when the task allows photos.
        if (t.mine && t.open && t.photos != "none") {
            side.addView(button("Add photo" + if (t.photoCount > 0) " (${t.photoCount})" else "", BtnStyle.OUTLINE) {
                takePhoto(t.id)
            }, m(LinearLayout.LayoutParams(0, dp(48), 1f), 0, 0, dp(6), 0))
        }
        if (t.open && canOffer) {
            side.addView(button("Add note", BtnStyle.OUTLINE) { addNote(t) },
                m(LinearLayout.LayoutParams(0, dp(48), 1f), dp(6), 0, 0, 0))
        }
        if (side.childCount > 0) body.addView(side, m(lp(MATCH, WRAP), 0, dp(12), 0, 0))
        if (t.photos == "required" && t.open) {
            body.addView(tv("A photo is needed before Done.", 13f, Theme.textMuted),
                m(lp(MATCH, WRAP), 0, dp(4), 0, 0))
        }

        if (t.notes.isNotEmpty()) {
            body.addView(label("Notes"), m(lp(MATCH, WRAP), 0, dp(16), 0, dp(4)))
            // Each note is destructured positionally as author, text and time.
            t.notes.forEach { (who, text, at) ->
                body.addView(tv("${time.format(Date(at))}  $who: $text", 15f, Theme.text),
                    m(lp(MATCH, WRAP), 0, dp(2), 0, 0))
            }
        }
    }

    /**
     * The layout params set here are kept because step buttons are added without their own params.
     */
    private fun bigButton(text: String, style: BtnStyle, click: () -> Unit): View =
        button(text, style, click).apply {
            textSize = 18f
            layoutParams = m(lp(MATCH, dp(60)), 0, dp(4), 0, dp(4))
        }

    private fun navigate(t: TaskUi) {
        // The label shown in the maps app falls back to the title when no place is set.
        val q = Uri.encode(t.place.ifEmpty { t.title })
        // Example: lat 52.1, lon 4.3, place "Dock 4" gives "geo:52.1,4.3?q=52.1,4.3(Dock%204)".
        val uri = Uri.parse("geo:${t.lat},${t.lon}?q=${t.lat},${t.lon}($q)")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // No app can handle the geo URI, so the user is told instead of crashing.
        try { startActivity(intent) } catch (_: Exception) { toast("No maps app on this phone") }
    }

    private fun askReason(title: String, required: Boolean, done: (String) -> Unit) {
        val field = inputField(if (required) "Reason" else "Reason (optional)", multiline = true).apply {
            minLines = 2
        }
        AirDialog(this).title(title).view(field).keyboard(true).negative("Back")
            .positive("Send") {
                val r = field.text.toString().trim()
                // A required reason must be non-blank after trimming; otherwise done is not
                // called.
                if (required && r.isEmpty()) toast("Say why first") else done(r)
            }.show()
    }

    private fun addNote(t: TaskUi) {
        val field = inputField("Note to dispatch", multiline = true).apply { minLines = 2 }
        AirDialog(this).title("Note on ${t.ref}").view(field).keyboard(true).negative("Cancel")
            .positive("Send") {
                val text = field.text.toString().trim()
                // Blank notes are dropped without a message.
                if (text.isNotEmpty()) service?.taskNote(t.id, text)
            }.show()
    }

    /** "Done", gated by the required photo and form: every required field filled before send. */
    private fun finishTask(t: TaskUi) {
        val svc = service ?: return
        // A required photo blocks Done until the service reports at least one.
        if (t.photos == "required" && t.photoCount == 0) {
            toast("Add a photo first"); return
        }
        val form = t.form
        // Without a form, or with an empty one, Done is sent at once.
        if (form == null || form.fields.isEmpty()) {
            svc.taskStep(t.id, "done"); return
        }
        val col = linear(true)
        // Insertion order matches the form, so the first missing field found is the topmost one.
        val answers = LinkedHashMap<FormField, Answer>()
        form.fields.forEach { f ->
            col.addView(label(f.label + if (f.required) " *" else ""),
                m(lp(MATCH, WRAP), 0, dp(10), 0, dp(4)))
            val ans = answerFor(this, f)
            answers[f] = ans
            col.addView(ans.view, lp(MATCH, WRAP))
        }
        val warn = tv("", 14f, Theme.redText).apply { visibility = View.GONE }
        col.addView(warn, m(lp(MATCH, WRAP), 0, dp(10), 0, 0))
        var dlg: Dialog? = null
        col.addView(button("Done", BtnStyle.PRIMARY) {
            // A required checkbox counts as missing when unchecked; any other required field
            // counts as missing when its value is null.
            val missing = answers.entries.firstOrNull { (field, ans) ->
                val v = ans.value()
                field.required && (v == null || (field.type == "check" && v == false))
            }
            if (missing != null) {
                warn.text = "“${missing.key.label}” is required."
                warn.visibility = View.VISIBLE
                return@button
            }
            // Maps each field id to its value, so optional unanswered fields are sent as null.
            val result = answers.entries.associate { (field, ans) -> field.id to ans.value() }
            svc.taskStep(t.id, "done", null, result)
            // dlg is assigned when show returns, before any tap can reach this button.
            dlg?.dismiss()
        }, m(lp(MATCH, dp(56)), 0, dp(14), 0, 0))
        val scroll = ScrollView(this).apply { addView(col, android.widget.FrameLayout.LayoutParams(MATCH, WRAP)) }
        dlg = AirDialog(this).title(form.name).view(scroll).keyboard(true).negative("Cancel").show()
    }

    // ------------------------------------------------------------------ create

    private fun createTask(groups: List<SuperviseGroup>) {
        val col = linear(true)
        val title = inputField("Task, e.g. Check the alarm at Dock 4", false)
        val details = inputField("Details (optional)", multiline = true)
        col.addView(title, lp(MATCH, WRAP))
        col.addView(details, m(lp(MATCH, WRAP), 0, dp(8), 0, 0))

        // One entry per choice in the "Who" picker; chosen indexes into targets.
        data class Target(val label: String, val type: String, val ref: String)
        val targets = mutableListOf<Target>()
        // Each group adds a whole-channel target and then one target per member.
        groups.forEach { g ->
            targets += Target("Channel ${g.name} (first to accept)", "group", g.groupHex)
            g.members.forEach { (deviceId, name) ->
                targets += Target("$name · ${g.name}", "device", deviceId)
            }
        }
        var chosen = -1
        var urgent = false
        // The whoLabel label lets the nested row click update this outer TextView.
        val who = tv("Who: choose a person or channel", 16f, Theme.text).apply whoLabel@{
            minHeight = dp(52); gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), 0, dp(12), 0)
            background = ripple(shape(Theme.surfaceRaised, 4f, Theme.lineStrong, 1.5f))
            setOnClickListener {
                // A picker list, in Air's dialog chrome.
                val list = linear(true)
                var pick: Dialog? = null
                targets.forEachIndexed { i, target ->
                    list.addView(tv(target.label, 16f, Theme.text).apply {
                        minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
                        setOnClickListener {
                            // Records the index, shows the choice and closes only the picker.
                            chosen = i; this@whoLabel.text = "Who: ${target.label}"; pick?.dismiss()
                        }
                    }, lp(MATCH, WRAP))
                }
                pick = AirDialog(this@TasksActivity).title("Who").view(ScrollView(this@TasksActivity).apply {
                    addView(list, android.widget.FrameLayout.LayoutParams(MATCH, WRAP))
                }).negative("Cancel").show()
            }
        }
        col.addView(who, m(lp(MATCH, WRAP), 0, dp(10), 0, 0))
        val urgentBox = android.widget.Switch(this).apply {
            text = "Urgent"; textSize = 16f; setTextColor(Theme.text); minHeight = dp(48)
            // urgent tracks the switch and is read when Send is pressed.
            setOnCheckedChangeListener { _, c -> urgent = c }
        }
        col.addView(urgentBox, m(lp(MATCH, WRAP), 0, dp(6), 0, 0))
        AirDialog(this).title("New task").view(col).keyboard(true).negative("Cancel")
            .positive("Send") {
                val name = title.text.toString().trim()
                // A title and a chosen target are both required before anything is sent.
                if (name.isEmpty() || chosen < 0) { toast("Give it a title and choose who"); return@positive }
                val t = targets[chosen]
                service?.taskCreate(name, details.text.toString().trim(), urgent, t.type, t.ref)
            }.show()
    }

    // ------------------------------------------------------------------- photos

    private fun camFile() = File(cacheDir, "task_cam.jpg")

    private fun takePhoto(taskId: Long) {
        // Stored before launching so onActivityResult knows which task the photo belongs to.
        photoFor = taskId
        // Removes a leftover capture so an old image cannot pass shrink's empty-file check.
        camFile().delete()
        // onActivityResult later reads camFile(), so the capture only works if this URI resolves
        // to that same cache file.
        val uri = Uri.parse("content://${packageName}.photos/task_cam.jpg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivityForResult(intent, REQ_PHOTO)
        } catch (_: Exception) {
            // When no camera app can take the intent, an image picker is tried instead.
            try { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_PICK) }
            catch (_: Exception) { toast("No camera on this phone") }
        }
    }

    @Deprecated("Deprecated in Java") override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        super.onActivityResult(req, res, data)
        // Cancelled results, or results with no task waiting, are ignored.
        if (res != RESULT_OK || photoFor < 0) return
        // Cleared before the work starts, so the same result is not sent twice.
        val taskId = photoFor.also { photoFor = -1 }
        // Copying and decoding run off the main thread; only the service call and toasts go back
        // through runOnUiThread.
        Thread {
            // A time-based name keeps several photos for one task from overwriting each other.
            val out = File(cacheDir, "task_${System.currentTimeMillis()}.jpg")
            val ok = try {
                val src = when (req) {
                    REQ_PICK -> {
                        // A picker result without a URI ends the thread without a message.
                        val uri = data?.data ?: return@Thread
                        // The picked image is copied to a file so shrink can decode it and read
                        // its EXIF data by path.
                        File(cacheDir, "task_pick.jpg").also { dest ->
                            contentResolver.openInputStream(uri)?.use { ins -> dest.outputStream().use { ins.copyTo(it) } }
                        }
                    }
                    else -> camFile()
                }
                shrink(src, out)
            } catch (_: Exception) { false }
            runOnUiThread {
                if (ok) { service?.taskPhoto(taskId, out); toast("Sending photo…") }
                else toast("The photo could not be read")
            }
        }.start()
    }

    /** Scale so the long edge is at most [MAX], baking in the camera's orientation tag. */
    private fun shrink(src: File, out: File): Boolean {
        // A missing or empty source, such as a camera that wrote nothing, fails the photo.
        if (!src.isFile || src.length() == 0L) return false
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, bounds)
        var sample = 1
        // Doubles the power-of-two sample while half the long edge still reaches MAX; for
        // 4000x3000, 4000/2=2000 gives sample 2, then 4000/4=1000 stops, decoding 2000x1500.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX) sample *= 2
        val small = BitmapFactory.decodeFile(src.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return false
        // Continuing the example, 1600/2000 = 0.8 gives 1600x1200; images already within MAX have
        // scale of at least 1 and are not enlarged.
        val scale = MAX.toFloat() / max(small.width, small.height)
        // Unreadable EXIF data is treated as no rotation.
        val rot = try {
            when (ExifInterface(src.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (_: Exception) { 0f }
        val m = Matrix().apply {
            if (scale < 1f) postScale(scale, scale)
            if (rot != 0f) postRotate(rot)
        }
        // Scaling and rotation are applied in one pass with filtering.
        val bmp = Bitmap.createBitmap(small, 0, 0, small.width, small.height, m, true)
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        // Drop the full-size original once the bounded copy is written.
        src.delete()
        // Success means the output file is non-empty.
        return out.length() > 0
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        const val EXTRA_ID = "task_id"
        // Request codes let onActivityResult tell a camera result from a picker result.
        private const val REQ_PHOTO = 41
        private const val REQ_PICK = 42
        // Longest edge in pixels of a sent photo.
        private const val MAX = 1600
        // JPEG quality passed to compress.
        private const val QUALITY = 75
    }
}
