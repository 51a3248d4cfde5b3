/*
 * Handles the device side of the device socket. onMessage parses each incoming JSON frame and
 * routes it to the task store, the invite sink, config handling, form, tour and beacon parsing, or
 * a Listener callback. Every outgoing frame (hello, telemetry, forms, scans, invites, config acks)
 * leaves through Listener.sendDevice. Pending, config, forms, tours and beacons frames are cached
 * in the rptt_devops shared preferences so that start can rebuild state before the server speaks
 * again. Two handler loops run: periodic telemetry, and a sweep that ages out iBeacons heard by a
 * BLE scan and reports a change in the nearest one.
 */
package com.quabevel.rptt

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Log

import com.quabevel.rptt.ui.mapAllowed

import java.util.UUID

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Device ops: forms, tours, scans, tasks, invites, the waiting card,
 * incidents, beacons and telemetry. */
class DeviceOps(
    private val context: Context,
    private val handler: Handler,
    private val prefs: Prefs,
    private val listener: Listener,
) {
    /**
     * Callbacks into the host. Outgoing frames are handed over as JSON strings through sendDevice,
     * and changed fires after any field the UI reads has moved.
     */
    interface Listener {
        fun sendDevice(json: String)
        /** Radio server URLs from the config. */
        fun servers(urls: List<String>)
        fun notice(text: String)
        fun groupRemoved(groupHex: String)
        fun incident(groupHex: String, name: String)
        fun settingsApplied()
        fun changed()
        fun taskArrived(t: TaskUi)
        /**
         * A null value makes telemetry omit the battery key and leaves lastBatterySent untouched.
         */
        fun batteryPct(): Int?
        fun charging(): Boolean
    }

    /**
     * Guards start so that a second call does not post a second telemetry loop. Only stop resets
     * it.
     */
    private var started = false
    /**
     * Starts far outside 0..100, so the first onBattery always sends. For example, 80 gives |80 -
     * (-100)| = 180, which is at least 5.
     */
    private var lastBatterySent = -100

    // Invite policy carried on the config.
    @Volatile var invite: InviteConfig? = null
        private set
    /** Receives invite, invite_used and invite acks (client_id with [INVITE_PREFIX]). */
    @Volatile var inviteSink: ((JSONObject) -> Unit)? = null
    /**
     * Minutes between periodic telemetry frames. It defaults to 5, and applyConfig clamps it to
     * 1..60, so 15 gives a delay of 900000 ms.
     */
    private var telemetryMin = 5

    /**
     * Replaced as a whole on each config or cache restore. It is null until one arrives and is set
     * back to null by clear.
     */
    @Volatile var managed: ManagedState? = null
        private set
    /**
     * Set by a pending frame or the cached one. Cleared by approved and by any config frame.
     */
    @Volatile var waiting: WaitingInfo? = null
        private set
    @Volatile var forms: List<FormDef> = emptyList()
        private set
    @Volatile var tours: List<TourDef> = emptyList()
        private set
    @Volatile var servers: List<String> = emptyList()
        private set
    /** Map pack servers from the config (http:// and https:// only). */
    @Volatile var mapServers: List<String> = emptyList()
        private set
    /**
     * The TaskStore sends through the same sendDevice, and its callbacks are forwarded to the
     * Listener. onMessage and onAck offer each frame to it before anything else.
     */
    val tasks = TaskStore(context, { listener.sendDevice(it) }, object : TaskStore.Listener {
        override fun taskArrived(t: TaskUi) = listener.taskArrived(t)
        override fun notice(text: String) = listener.notice(text)
        override fun changed() = listener.changed()
    })
    /** Tasks are offered only where the map is allowed. */
    val tasksEnabled: Boolean = try { mapAllowed(context) } catch (_: Throwable) { false }

    /**
     * Reposts itself after each send, so the loop runs until removeCallbacks. telemetryMin is read
     * at each repost, so a changed interval takes effect from the next post.
     */
    private val telemetryRunnable = object : Runnable {
        override fun run() {
            sendTelemetry()
            handler.postDelayed(this, telemetryMin * 60_000L)
        }
    }

    /**
     * Cached state is restored first, so the first telemetry frame, sent 20 s later, sees the
     * restored beacon list.
     */
    fun start() {
        if (started) return
        started = true
        restoreCache()   // config/forms/tours last seen from the server, applied in place
        handler.postDelayed(telemetryRunnable, 20_000)
    }

    /**
     * Stops the telemetry loop, the beacon scan and the sweep, but keeps forms, tours and managed
     * state in memory. A later start restores them from the cache again.
     */
    fun stop() {
        started = false
        handler.removeCallbacks(telemetryRunnable)
        stopBeacons()
    }

    /** The hello frame listing this device's capabilities. */
    fun helloJson(): String {
        // A missing versionName or a failed package lookup both yield "?", so the app field
        // becomes "android ?".
        val ver = try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?" } catch (_: PackageManager.NameNotFoundException) { "?" }
        // These five capabilities are always sent. nfc is added only when the feature is present,
        // and tasks only when tasksEnabled is true.
        val caps = JSONArray().put("forms").put("tours").put("beacons").put("lock").put("kiosk")
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) caps.put("nfc")
        if (tasksEnabled) caps.put("tasks")
        // Produces a single line such as {"t":"hello","app":"android 2.1","os":"Android
        // 14","model":"Acme X1","caps":[...]}.
        return JSONObject()
            .put("t", "hello")
            .put("app", "android $ver")
            .put("os", "Android ${Build.VERSION.RELEASE}")
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("caps", caps)
            .toString()
    }

    /** Battery moved by >= 5%: send telemetry now. */
    fun onBattery(pct: Int) { if (abs(pct - lastBatterySent) >= 5) sendTelemetry() }

    /** Device-op JSON frames arriving on the device socket. */
    fun onMessage(json: String) {
        // A malformed frame is dropped without any notice.
        val m = try { JSONObject(json) } catch (_: Exception) { return }
        // Invite acks go to the invite sink only.
        if (m.optString("t") == "ack" && m.optString("client_id").startsWith(INVITE_PREFIX)) {
            // Acks whose client_id starts with INVITE_PREFIX never reach the task store or onAck.
            // When no sink is set, they are dropped.
            inviteSink?.invoke(m); return
        }
        // A true result means the task store consumed the frame.
        if (tasks.onMessage(m)) return
        // Frame types not listed below are ignored.
        when (m.optString("t")) {
            "config" -> applyConfig(m)
            "pending" -> {              // waiting for an admin to approve
                // A missing org or invited_by becomes an empty string through optString.
                waiting = WaitingInfo(m.optString("org"), m.optString("invited_by"))
                // The raw frame is cached so that restoreCache can rebuild WaitingInfo after a
                // restart.
                cache("pending", json)
                listener.changed()
            }
            "approved" -> {
                waiting = null
                // An empty string marks "not waiting", and restoreCache skips empty pending
                // values.
                cache("pending", "")
                listener.notice("You're approved. Your channels are on their way.")
                listener.changed()
            }
            "forms" -> { forms = parseForms(m.optJSONArray("forms")); cache("forms", json); listener.changed() }
            "tours" -> { tours = parseTours(m.optJSONArray("tours")); cache("tours", json); listener.changed() }
            "beacons" -> {
                val arr = m.optJSONArray("uuids") ?: JSONArray()
                // UUIDs are lowercased before onBeacon compares against them. Entries that are not
                // exactly 36 characters long are dropped, and their hex content is checked only
                // later, in startBeacons.
                beaconUuids = (0 until arr.length()).map { arr.optString(it).lowercase() }.filter { it.length == 36 }
                cache("beacons", json)
                // Always stops the current scan first. An empty list leaves scanning off.
                restartBeacons()
            }
            "report" -> sendTelemetry()
            "invite" -> inviteSink?.invoke(m)
            "invite_used" -> {
                val sink = inviteSink
                // When a sink is set, it receives the raw frame and no notice is shown.
                if (sink != null) sink(m)
                else {
                    // An empty name with pending true gives the notice "Your coworker joined and
                    // waits for approval".
                    val who = m.optString("name").ifEmpty { "Your coworker" }
                    listener.notice(if (m.optBoolean("pending")) "$who joined and waits for approval" else "$who joined")
                }
            }
            "group_removed" -> { val g = m.optString("group"); if (g.isNotEmpty()) listener.groupRemoved(g) }
            "incident" -> { val g = m.optString("group"); if (g.isNotEmpty()) listener.incident(g, m.optString("name")) }
            "disabled" -> listener.notice(m.optString("message", "This radio was disabled by your organization."))
            "ack" -> onAck(m)
        }
    }

    /**
     * Order matters: the task store first, then scan acks, then form acks. Any other ack is
     * ignored.
     */
    private fun onAck(m: JSONObject) {
        if (tasks.onAck(m)) return
        val ok = m.optBoolean("ok")
        if (m.optString("kind") == "scan") {
            if (!ok) {
                val code = m.optString("code")
                // With no message and code E2, the notice reads "Not a checkpoint (E2)". An empty
                // code adds nothing.
                listener.notice(m.optString("message", "Not a checkpoint") + if (code.isNotEmpty()) " ($code)" else "")
                return
            }
            var line = ""
            m.optJSONArray("progress")?.let { prog ->
                if (prog.length() > 0) {
                    // Only the first progress entry is shown. Done 3, total 8, tour North gives "
                    // · 3 of 8 in North".
                    val p = prog.getJSONObject(0)
                    line = " · ${p.optInt("done")} of ${p.optInt("total")} in ${p.optString("tour")}"
                }
            }
            listener.notice("${m.optString("checkpoint")} checked$line")
            return
        }
        // Any remaining ack that carries a client_id is reported as a form result, because invite
        // acks were already routed away in onMessage.
        if (m.optString("kind") == "form" || m.has("client_id")) {
            listener.notice(if (ok) "Form sent" else "Form not accepted: ${m.optString("message")}")
        }
    }

    /**
     * Writes the sent prefs, records managed keys, resets waiting, caches the frame, updates
     * servers, and only then notifies the listener and sends config_ack.
     */
    private fun applyConfig(m: JSONObject) {
        val st = m.optJSONObject("settings") ?: JSONObject()
        // Only settings the server sends are applied; absent keys leave the
        // local value as it is. The sent keys are the managed ones.
        val managedKeys = mutableSetOf<String>().apply { for (k in st.keys()) add(k) }
        // Only the value "toggle" turns tapToTalk on. Any other string turns it off.
        if (st.has("talk_mode")) prefs.tapToTalk = st.optString("talk_mode") == "toggle"
        if (st.has("mesh")) prefs.meshEnabled = st.optBoolean("mesh")
        if (st.has("volume_key_ptt")) prefs.volumeKeyPtt = st.optBoolean("volume_key_ptt")
        if (st.has("headset_button")) prefs.headsetButtonPtt = st.optBoolean("headset_button")
        if (st.has("read_aloud")) prefs.readTextsAloud = st.optBoolean("read_aloud")
        if (st.has("loud_site")) prefs.loudSite = st.optBoolean("loud_site")
        // Clamped to 0..2, so a server value of 5 is stored as 2.
        if (st.has("battery_saver")) prefs.batterySaver = st.optInt("battery_saver").coerceIn(0, 2)
        if (st.has("always_on")) prefs.radioMode = st.optBoolean("always_on")
        if (st.has("telemetry_min")) {
            // A value of 0 becomes 1 and 120 becomes 60. The old post is removed first so that
            // only one loop stays scheduled, and it restarts the full interval from now.
            telemetryMin = st.optInt("telemetry_min", 5).coerceIn(1, 60)
            handler.removeCallbacks(telemetryRunnable)
            handler.postDelayed(telemetryRunnable, telemetryMin * 60_000L)
        }
        // A config without an invite object sets invite to null.
        invite = parseInvite(m)
        // Any config ends the waiting state, both in memory and in the cache.
        if (waiting != null) { waiting = null; cache("pending", "") }
        managed = ManagedState(
            locked = m.optBoolean("locked"),
            lockMessage = m.optString("lock_message"),
            kiosk = st.optBoolean("kiosk", false),
            allowSettings = st.optBoolean("allow_settings", true),
            keys = managedKeys,
        )
        // The whole frame is cached. restoreCache rebuilds managed, invite and servers from it,
        // but not prefs.
        cache("config", m.toString())
        applyServers(m)
        listener.settingsApplied()
        // Echoes ver back to the server. optLong gives 0 when ver is missing.
        listener.sendDevice(JSONObject().put("t", "config_ack").put("ver", m.optLong("ver")).toString())
        listener.changed()
    }

    /** The admin's invite policy from the config. null when the config has none. */
    private fun parseInvite(m: JSONObject): InviteConfig? {
        // Defaults when keys are missing: allowed false, minutes 10, approval true.
        val o = m.optJSONObject("invite") ?: return null
        return InviteConfig(
            allowed = o.optBoolean("allowed"),
            minutes = o.optInt("minutes", 10),
            approval = o.optBoolean("approval", true),
        )
    }

    /** Ask the server for a fresh invite for `groupsHex`; the answer comes back
     *  to [inviteSink] as an invite ack. Returns the client_id to correlate. */
    fun requestInvite(groupsHex: List<String>): String {
        // The prefix is what lets onMessage route the reply to inviteSink.
        val cid = "$INVITE_PREFIX${UUID.randomUUID()}"
        val arr = JSONArray(); groupsHex.forEach { arr.put(it) }
        listener.sendDevice(JSONObject().put("t", "invite")
            .put("client_id", cid).put("groups", arr).toString())
        return cid
    }

    /** Invalidate an issued invite. */
    fun cancelInvite(id: Long) {
        // Ids of 0 or below send nothing.
        if (id > 0) listener.sendDevice(JSONObject().put("t", "invite_cancel").put("id", id).toString())
    }

    /** Radio server URLs from the config. Only wss:// and ws:// URLs are kept. Also the map servers. */
    private fun applyServers(m: JSONObject) {
        // Map pack servers ride on the same config; a config without them keeps the list.
        m.optJSONArray("map_servers")?.let { a ->
            mapServers = (0 until a.length()).map { a.optString(it) }.filter { it.startsWith("https://") || it.startsWith("http://") }
        }
        // A config without servers keeps the previous list and fires no callback. An empty array
        // clears the list.
        val arr = m.optJSONArray("servers") ?: return
        val accepted = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val u = arr.optString(i)
            // Any other scheme is dropped without notice.
            if (u.startsWith("wss://") || u.startsWith("ws://")) accepted.add(u)
        }
        servers = accepted
        listener.servers(accepted)
    }

    /**
     * Non-object forms and fields are skipped. Missing arrays give empty lists, and options are
     * read as strings.
     */
    private fun parseForms(a: JSONArray?): List<FormDef> {
        if (a == null) return emptyList()
        val out = ArrayList<FormDef>()
        for (i in 0 until a.length()) {
            val f = a.optJSONObject(i) ?: continue
            val fa = f.optJSONArray("fields") ?: JSONArray()
            val fields = ArrayList<FormField>()
            for (j in 0 until fa.length()) {
                val fo = fa.optJSONObject(j) ?: continue
                val oa = fo.optJSONArray("options") ?: JSONArray()
                fields.add(FormField(
                    id = fo.optString("id"), label = fo.optString("label"),
                    type = fo.optString("type"), required = fo.optBoolean("required"),
                    options = (0 until oa.length()).map { oa.optString(it) },
                ))
            }
            // A form without an id gets 0 from optLong.
            out.add(FormDef(f.optLong("id"), f.optString("name"), f.optString("intro"), fields))
        }
        return out
    }

    /**
     * Non-object checkpoints become "" so later names keep their positions. Non-object rounds are
     * dropped, and each kept round is a start_ms to end_ms pair.
     */
    private fun parseTours(a: JSONArray?): List<TourDef> {
        if (a == null) return emptyList()
        val out = ArrayList<TourDef>()
        for (i in 0 until a.length()) {
            val t = a.optJSONObject(i) ?: continue
            val ca = t.optJSONArray("checkpoints") ?: JSONArray()
            val ra = t.optJSONArray("rounds") ?: JSONArray()
            out.add(TourDef(
                id = t.optLong("id"), name = t.optString("name"), ordered = t.optBoolean("ordered"),
                checkpoints = (0 until ca.length()).map { ca.optJSONObject(it)?.optString("name") ?: "" },
                rounds = (0 until ra.length()).mapNotNull { r ->
                    ra.optJSONObject(r)?.let { it.optLong("start_ms") to it.optLong("end_ms") }
                },
            ))
        }
        return out
    }

    // One JSON object per submission; null answers are sent as JSON null.
    fun submitForm(form: FormDef, groupHex: String?, answers: Map<String, Any?>) {
        // Putting JSONObject.NULL keeps the key present in data. A plain null would remove it.
        val data = JSONObject()
        for ((k, v) in answers) data.put(k, v ?: JSONObject.NULL)
        // Every call mints a new client_id, so sending the same answers twice yields two distinct
        // submissions.
        val frame = JSONObject()
            .put("t", "form").put("form", form.id).put("client_id", UUID.randomUUID().toString())
            .put("ts", System.currentTimeMillis()).put("data", data)
        if (groupHex != null) frame.put("group", groupHex)
        listener.sendDevice(frame.toString())
    }

    /**
     * Each scan gets its own client_id. The server's reply comes back through onAck with kind
     * scan.
     */
    fun scan(code: String) = listener.sendDevice(
        JSONObject().put("t", "scan").put("code", code)
            .put("client_id", UUID.randomUUID().toString())
            .put("ts", System.currentTimeMillis()).toString()
    )

    /**
     * Called by the periodic loop, onBattery, a report frame, and changes in the nearest beacon.
     */
    fun sendTelemetry() {
        val m = JSONObject().put("t", "telemetry")
        // lastBatterySent moves only when a percentage is known, and it drives the 5% threshold in
        // onBattery.
        listener.batteryPct()?.let { m.put("battery", it); lastBatterySent = it }
        m.put("charging", listener.charging())
        signalBars()?.let { m.put("signal", it) }
        m.put("net", netType())
        // The nearest beacon is reported only while beacons are configured.
        val nb = nearest
        // Without configured beacons, the beacon key is absent. With beacons but none heard, it is
        // sent as explicit null. Either report resets the 30 s throttle state used by onBeacon and
        // the sweep.
        if (beaconUuids.isNotEmpty()) {
            if (nb != null) m.put("beacon", JSONObject().put("id", nb.first).put("rssi", nb.second))
            else m.put("beacon", JSONObject.NULL)
            lastBeaconSent = nb?.first; nearestSentMs = SystemClock.elapsedRealtime()
        }
        listener.sendDevice(m.toString())
    }

    /**
     * Needs SDK 28. Below that, or on any exception, the result is null and the signal key is
     * omitted.
     */
    private fun signalBars(): Int? = try {
        if (Build.VERSION.SDK_INT >= 28) {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.signalStrength?.level
        } else null
    } catch (_: Exception) { null }

    /**
     * Wifi is checked before cellular. A network with none of the three transports, or any
     * exception, reports "none".
     */
    private fun netType(): String = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "none"
        }
    } catch (_: Exception) { "none" }

    // ---- iBeacon presence scanning ----

    private var beaconUuids: List<String> = emptyList()
    private var beaconScanning = false
    /**
     * Key example: "f7826da6-...-...:258:3" maps to (-67, lastSeen).
     */
    private val heard = HashMap<String, Pair<Int, Long>>()   // uuid:major:minor -> (rssi, lastSeen elapsed ms)
    /**
     * The key of the strongest recently heard beacon, paired with its RSSI.
     */
    private var nearest: Pair<String, Int>? = null
    private var lastBeaconSent: String? = null
    /**
     * Starting at 0 lets the first change of the nearest beacon be reported at once.
     */
    private var nearestSentMs = 0L

    /**
     * The scan callback only extracts the manufacturer data and RSSI, and does the real work on
     * the handler, where the sweep also runs.
     */
    private val beaconCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, r: ScanResult) {
            val sr = r.scanRecord ?: return
            val d = sr.getManufacturerSpecificData(APPLE) ?: return
            val rssi = r.rssi
            handler.post { onBeacon(d, rssi) }
        }
        // Batched results are fed one by one through onScanResult with callbackType 0.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) { results?.forEach { onScanResult(0, it) } }
        override fun onScanFailed(errorCode: Int) {
            // Clearing beaconScanning makes stopBeacons skip stopScan for a scan that already
            // failed.
            handler.post { beaconScanning = false; Log.w(TAG, "beacon scan failed: $errorCode") }
        }
    }

    // Records a heard iBeacon of a configured UUID and picks the strongest
    // one heard recently as the nearest.
    private fun onBeacon(d: ByteArray, rssi: Int) {
        // Layout read below: bytes 2..17 are the UUID, 18..19 the major and 20..21 the minor, both
        // big-endian.
        if (d.size < 23 || d[0] != 0x02.toByte() || d[1] != 0x15.toByte()) return  // iBeacon header
        val hexId = Util.hex(d.copyOfRange(2, 18))
        // Formats the 32 hex characters as 8-4-4-4-12 so they can match the dashed strings from
        // the beacons frame.
        val uuid = "${hexId.substring(0, 8)}-${hexId.substring(8, 12)}-${hexId.substring(12, 16)}-${hexId.substring(16, 20)}-${hexId.substring(20)}"
        if (uuid !in beaconUuids) return          // only configured UUIDs
        // Bytes 0x01 0x02 give (1 shl 8) or 2 = 258.
        val major = ((d[18].toInt() and 0xff) shl 8) or (d[19].toInt() and 0xff)
        val minor = ((d[20].toInt() and 0xff) shl 8) or (d[21].toInt() and 0xff)
        val now = SystemClock.elapsedRealtime()
        heard["$uuid:$major:$minor"] = rssi to now
        // Entries not heard for more than BEACON_FORGET_MS (45 s) are forgotten.
        heard.entries.removeAll { now - it.value.second > BEACON_FORGET_MS }
        // The highest RSSI wins, so -60 beats -80. An empty map makes nearest null.
        nearest = heard.entries.maxByOrNull { it.value.first }?.let { it.key to it.value.first }
        // A changed nearest beacon is reported now, at most once every 30 s.
        if (nearest?.first != lastBeaconSent && now - nearestSentMs > 30_000) sendTelemetry()
    }

    /**
     * Also called from the beacons frame, so a new UUID list replaces the old scan rather than
     * adding to it.
     */
    fun restartBeacons() {
        stopBeacons()
        if (beaconUuids.isEmpty()) return
        startBeacons()
    }

    private fun startBeacons() {
        // Without a Bluetooth manager, adapter or LE scanner, it returns without logging, and
        // beaconScanning stays false.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return
        val scanner = adapter.bluetoothLeScanner ?: return
        // One filter per configured UUID. Strings whose hex does not decode to 16 bytes are
        // skipped.
        val filters = beaconUuids.mapNotNull { u ->
            val b = Util.unhex(u.replace("-", "")); if (b.size != 16) return@mapNotNull null
            val mfgData = ByteArray(18).also { it[0] = 0x02; it[1] = 0x15; System.arraycopy(b, 0, it, 2, 16) }
            // The all-ones mask requires the header and UUID to match exactly. Major and minor lie
            // outside the filter, so any value passes.
            val mask = ByteArray(18) { 0xFF.toByte() }
            ScanFilter.Builder().setManufacturerData(APPLE, mfgData, mask).build()
        }
        // batterySaver 2 selects low-power scanning. Values 0 and 1 use balanced mode.
        val settings = ScanSettings.Builder()
            .setScanMode(if (prefs.batterySaver != 2) ScanSettings.SCAN_MODE_BALANCED else ScanSettings.SCAN_MODE_LOW_POWER)
            .build()
        try {
            scanner.startScan(filters, settings, beaconCallback)
            beaconScanning = true
            // The sweep is scheduled only after startScan succeeds.
            handler.postDelayed(beaconSweep, 60_000)
        } catch (e: SecurityException) {
            Log.w(TAG, "beacon scan needs Bluetooth permission")
        } catch (e: Exception) { Log.w(TAG, "beacon scan: ${e.message}") }
    }

    private fun stopBeacons() {
        // The sweep is removed even when no scan is running, so a failed scan leaves no stray
        // sweep.
        handler.removeCallbacks(beaconSweep)
        if (!beaconScanning) return
        beaconScanning = false
        try {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            adapter?.bluetoothLeScanner?.stopScan(beaconCallback)
        } catch (e: Exception) { Log.w(TAG, "stop beacon scan: ${e.message}") }
    }

    /**
     * onBeacon prunes only when a new result arrives. This minute-by-minute pass lets a beacon
     * that fell silent drop out, so its loss, or nearest becoming null, still gets reported.
     */
    private val beaconSweep = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            heard.entries.removeAll { now - it.value.second > BEACON_FORGET_MS }
            nearest = heard.entries.maxByOrNull { it.value.first }?.let { it.key to it.value.first }
            if (nearest?.first != lastBeaconSent && now - nearestSentMs > 30_000) sendTelemetry()
            handler.postDelayed(this, 60_000)
        }
    }

    // ---- cache of the last frames from the server ----

    private fun cache(key: String, json: String) {
        // apply writes in the background and does not wait for the write.
        context.getSharedPreferences("rptt_devops", Context.MODE_PRIVATE).edit().putString(key, json).apply()
    }

    /**
     * Rebuilds state from the last frames cached by onMessage and applyConfig. It runs once from
     * start.
     */
    private fun restoreCache() {
        val sp = context.getSharedPreferences("rptt_devops", Context.MODE_PRIVATE)
        // Empty strings mean approval already happened, so they are skipped.
        sp.getString("pending", null)?.takeIf { it.isNotEmpty() }?.let { s ->
            try { val m = JSONObject(s); waiting = WaitingInfo(m.optString("org"), m.optString("invited_by")) }
            catch (e: Exception) { Log.w(TAG, "cached pending: ${e.message}") }
        }
        // Config is restored before forms, tours and beacons. Keys that were never cached are
        // skipped.
        for (key in listOf("config", "forms", "tours", "beacons")) {
            val s = sp.getString(key, null) ?: continue
            // Unlike applyConfig, this path leaves prefs, telemetryMin and waiting alone, sends no
            // config_ack and does not call settingsApplied. The other keys replay through
            // onMessage, which re-caches the same frame, fires changed, and for beacons restarts
            // scanning.
            if (key == "config") try {
                // Restores the managed state without re-applying settings.
                val m = JSONObject(s)
                val stm = m.optJSONObject("settings") ?: JSONObject()
                managed = ManagedState(
                    locked = m.optBoolean("locked"),
                    lockMessage = m.optString("lock_message"),
                    kiosk = stm.optBoolean("kiosk", false),
                    allowSettings = stm.optBoolean("allow_settings", true),
                    keys = mutableSetOf<String>().apply { for (k in stm.keys()) add(k) },
                )
                invite = parseInvite(m)
                applyServers(m)
            } catch (e: Exception) { Log.w(TAG, "cached config: ${e.message}") }
            else onMessage(s)   // re-applies forms/tours/beacons in place
        }
    }

    /** Drops the managed state, forms, tours, beacons, servers, tasks and the cache. */
    fun clear() {
        // Resets the in-memory state the UI reads, tells the host the server list is empty, and
        // clears tasks.
        managed = null; forms = emptyList(); tours = emptyList()
        beaconUuids = emptyList(); servers = emptyList(); mapServers = emptyList()
        listener.servers(emptyList())
        tasks.clear()
        stopBeacons()
        // Erases the whole rptt_devops file, including pending, so a later start restores nothing.
        context.getSharedPreferences("rptt_devops", Context.MODE_PRIVATE).edit().clear().apply()
        listener.changed()
    }

    companion object {
        private const val TAG = "DeviceOps"
        /**
         * Manufacturer id used both for the scan filters and for reading manufacturer data in the
         * scan callback.
         */
        private const val APPLE = 0x004C
        /**
         * Age after which a beacon no longer counts toward nearest. It is used by both onBeacon
         * and the sweep.
         */
        private const val BEACON_FORGET_MS = 45_000L
        /** Prefix of the client_ids DeviceOps mints for invite requests. */
        const val INVITE_PREFIX = "inv-"
    }
}
