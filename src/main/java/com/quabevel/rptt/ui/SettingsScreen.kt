/*
 * Maps each location mode to its settings label. The when is exhaustive, so a new enum value will
 * not compile until it gets a label.
 *
 * SettingsScreen, the Settings tab: the name and relay address, the talk keys, the lone-worker
 * safety policy (built from the function objects beside this file and handed to the service), the
 * location sharing of each channel, the transports, the device switches, background use, the app
 * version, and the entries to Help, Share app and Open mesh. The PTT button is picked from the
 * phone's bonded Bluetooth devices; each mesh radio shows its status under its switch. The views
 * are built once; render only reads Prefs and the state back into them (an organisation can change
 * both), and rebuilds the channel rows when the channels change. A switch writes its Prefs value at
 * once and rerenders the host, because other screens read Prefs while they render; a row whose
 * setting the organisation's config sets is locked.
 */
package com.quabevel.rptt.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quabevel.rptt.BackgroundUse
import com.quabevel.rptt.HelpActivity
import com.quabevel.rptt.OpenMeshActivity
import com.quabevel.rptt.Prefs
import com.quabevel.rptt.UiState
import com.quabevel.rptt.Util
import com.quabevel.rptt.share.ShareAppActivity
import uniffi.ptt_ffi.FfiSafetyPolicy
import uniffi.ptt_ffi.FfiLocationMode

fun locationModeLabel(m: FfiLocationMode): String = when (m) {
    FfiLocationMode.SOS_ONLY -> "Only during SOS"
    FfiLocationMode.ALWAYS_BATTERY_SAVER -> "Always \u00b7 Save battery"
    FfiLocationMode.ALWAYS_BALANCED -> "Always \u00b7 Normal"
    FfiLocationMode.ALWAYS_HIGH_DETAIL -> "Always \u00b7 Most accurate"
}

class SettingsScreen(val host: Host) {
    val ctx: Activity = host.activity
    private val prefs: Prefs get() = host.prefs

    val root = linear(ctx, vertical = true).apply { setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), 0) }
    private val body = linear(ctx, vertical = true)
    /** Each built row reads its value back from Prefs or the state here. */
    private val refreshers = ArrayList<(UiState) -> Unit>()
    private val locationRows = linear(ctx, vertical = true)
    private var locationSig = ""
    private val safetyNote = tv(ctx, "", 13f, Theme.amber)


    init {
        root.addView(tv(ctx, "SETTINGS", 38f, Theme.text, true), lp(MATCH, dp(ctx, 52)))
        root.addView(ScrollView(ctx).apply {
            isVerticalScrollBarEnabled = false
            body.setPadding(0, dp(ctx, 8), 0, dp(ctx, 24))
            addView(body, MATCH, WRAP)
        }, LinearLayout.LayoutParams(MATCH, 0, 1f))

        section("You")
        valueRow("Your name", { prefs.displayName.ifBlank { "Not set" } }) {
            ask("Your name", "Shown to the people in your channels.", prefs.displayName) { v ->
                prefs.displayName = v
                host.service?.renamed()
            }
        }
        valueRow("Relay address", { st -> st.relayUrl ?: "Built-in" }) {
            ask("Relay address", "Leave empty for the built-in relay.", prefs.relayUrl) { v ->
                prefs.relayUrl = v
                host.service?.settingsChanged()
            }
        }
        body.addView(tv(ctx, "", 12f, Theme.textMuted).also { t -> refreshers += { st -> t.setIfChanged("Fingerprint ${st.fingerprint}") } },
            m(lp(MATCH, WRAP), 0, dp(ctx, 4), 0, 0))

        section("Talk")
        switchRow("Tap to talk", "Tap once to talk, tap again to stop", { prefs.tapToTalk }, "talk_mode") { prefs.tapToTalk = it }
        switchRow("Volume keys talk", null, { prefs.volumeKeyPtt }, "volume_key_ptt") { prefs.volumeKeyPtt = it }
        switchRow("Headset button talks", null, { prefs.headsetButtonPtt }, "headset_button") { prefs.headsetButtonPtt = it }
        switchRow("External PTT buttons", "Bluetooth and wired talk buttons", { prefs.externalButtons }) { on ->
            prefs.externalButtons = on
            if (on) pickAccessory()
        }
        valueRow("Bluetooth PTT button", { st -> prefs.accessoryName.ifEmpty { "None: tap to choose" } + (st.accessoryStatus?.let { " · $it" } ?: "") }) {
            pickAccessory()
        }.also { row -> refreshers += { row.setVisible(prefs.externalButtons) } }
        switchRow("Talk permit tone", "A short beep when you may talk", { prefs.talkPermitTone }) { prefs.talkPermitTone = it }

        section("Lone worker safety")
        body.addView(safetyNote, lp(MATCH, WRAP))
        safetySwitch("Man down", "A fall starts a countdown to SOS", ManDownOf, SetManDown)
        safetySwitch("Tilt", "Lying flat starts a countdown to SOS", TiltOf, SetTilt)
        safetySwitch("No movement", "Alert after 10 minutes without moving", HasNoMotionMin, SetNoMotionTenMin)
        safetySwitch("Check in", "Ask me if I'm OK every 30 minutes", HasCheckInMin, SetCheckInThirtyMin)
        body.addView(tv(ctx, "Countdown before SOS", 15f, Theme.text), m(lp(MATCH, WRAP), 0, dp(ctx, 10), 0, dp(ctx, 6)))
        val seg = Segmented(ctx, listOf("15 s", "30 s", "60 s")) { i -> changeSafety(SafetySegPolicy(i)) }
        body.addView(seg, lp(MATCH, WRAP))
        refreshers += { st ->
            seg.setSelected(listOf(15, 30, 60).indexOf(policy(st).preAlertS.toInt()))
            seg.isEnabled = st.safety?.locked != true
            safetyNote.setIfChanged(st.safety?.takeIf { it.locked }?.let { "Set by ${it.setBy ?: "your organization"}" } ?: "")
            safetyNote.setVisible(st.safety?.locked == true)
        }

        section("Location sharing")
        body.addView(locationRows, lp(MATCH, WRAP))

        section("Connections")
        switchRow("Bluetooth mesh", "Talk to phones nearby without internet", { prefs.meshEnabled }, "mesh") { prefs.meshEnabled = it }
        statusLine { st -> st.bleStatus }
        switchRow("Wi-Fi mesh", null, { prefs.wifiMeshEnabled }) { prefs.wifiMeshEnabled = it }
        statusLine { st -> st.wifiStatus }
        switchRow("Open mesh", "Public chat with anyone nearby", { prefs.openMeshEnabled }) { prefs.openMeshEnabled = it }
        entry("Open mesh chat") { ctx.startActivity(Intent(ctx, OpenMeshActivity::class.java)) }
        entry("New open-mesh identity") {
            AirDialog(ctx).title("New identity").message("People nearby will see you as someone new.")
                .negative().positive("Make new", NewIdentity(this)).show()
        }

        section("This device")
        switchRow("Radio mode", "Start with the phone and stay on", { prefs.radioMode }, "always_on") { prefs.radioMode = it }
        switchRow("Answer calls automatically", null, { prefs.autoAnswerCalls }) { prefs.autoAnswerCalls = it }
        switchRow("Read texts aloud", null, { prefs.readTextsAloud }, "read_aloud") { prefs.readTextsAloud = it }
        switchRow("Loud site", "Louder voice for noisy places", { prefs.loudSite }, "loud_site") { prefs.loudSite = it }
        body.addView(tv(ctx, "Battery saver", 15f, Theme.text), m(lp(MATCH, WRAP), 0, dp(ctx, 10), 0, dp(ctx, 6)))
        val saver = Segmented(ctx, listOf("Off", "Normal", "Most")) { i ->
            if (!managed(host.state, "battery_saver")) { prefs.batterySaver = i; host.service?.settingsChanged() }
            host.rerender()
        }
        body.addView(saver, lp(MATCH, WRAP))
        refreshers += { st -> saver.setSelected(prefs.batterySaver); saver.alpha = if (managed(st, "battery_saver")) 0.4f else 1f }
        valueRow("Background use", { BackgroundUse.settingText(BackgroundUse.allowed(ctx)).first }) {
            if (!BackgroundUse.allowed(ctx)) BackgroundUse.ask(ctx)
        }

        section("App")
        body.addView(UpdateRow(host).root, lp(MATCH, WRAP))
        entry("Help") { ctx.startActivity(Intent(ctx, HelpActivity::class.java)) }
        entry("Share the app") { ctx.startActivity(Intent(ctx, ShareAppActivity::class.java)) }
    }

    fun render(s: UiState) {
        refreshers.forEach { it(s) }
        val sig = s.groups.joinToString { Util.hex(it.id) + it.name } + s.locationGroups.joinToString { "${Util.hex(it.group)}${it.mode}${it.locked}" }
        if (sig != locationSig) {
            locationSig = sig
            locationRows.removeAllViews()
            if (s.groups.isEmpty()) locationRows.addView(tv(ctx, "No channels yet", 14f, Theme.textMuted), lp(MATCH, WRAP))
            s.groups.forEach { g ->
                val hex = Util.hex(g.id)
                val loc = s.locationGroups.firstOrNull { Util.hex(it.group) == hex }
                val sub = loc?.let { locationModeLabel(it.mode) + if (it.locked) " · set by ${it.setBy ?: "your organization"}" else "" } ?: "Channel default"
                locationRows.addView(twoLine(g.name, sub).apply {
                    if (loc?.locked != true) setOnClickListener { pickLocation(hex, g.name) }
                }, lp(MATCH, WRAP))
            }
        }
    }

    private fun section(title: String) =
        body.addView(sectionHeading(ctx, title), m(lp(MATCH, WRAP), 0, dp(ctx, 20), 0, dp(ctx, 4)))

    private fun twoLine(title: String, sub: String?): LinearLayout = linear(ctx, vertical = true).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(ctx, 52)
        background = ripple(shape(ctx, 0))
        addView(tv(ctx, title, 16f, Theme.text), lp(MATCH, WRAP))
        if (sub != null) addView(tv(ctx, sub, 13f, Theme.textMuted), lp(MATCH, WRAP))
    }

    private fun entry(title: String, onClick: () -> Unit) =
        body.addView(twoLine(title, null).apply { setOnClickListener { onClick() } }, lp(MATCH, WRAP))

    /** A row showing a value; [value] is read on every render. */
    private fun valueRow(title: String, value: (UiState) -> String, onClick: () -> Unit): LinearLayout {
        val row = twoLine(title, "")
        val sub = row.getChildAt(1) as TextView
        row.setOnClickListener { onClick() }
        refreshers += { st -> sub.setIfChanged(value(st)) }
        body.addView(row, lp(MATCH, WRAP))
        return row
    }

    /** A muted line under the row above, read from the state on every render; hidden while empty. */
    private fun statusLine(text: (UiState) -> String) {
        val t = tv(ctx, "", 13f, Theme.textMuted)
        refreshers += { st -> t.setIfChanged(text(st)); t.setVisible(text(st).isNotEmpty()) }
        body.addView(t, lp(MATCH, WRAP))
    }

    /** A Prefs switch; one whose [key] the organisation's config sets is locked. */
    private fun switchRow(title: String, sub: String?, get: () -> Boolean, key: String? = null, set: (Boolean) -> Unit): ToggleSwitch =
        switchRow(title, sub, { _ -> get() }, { st -> managed(st, key) }) { v -> set(v); host.service?.settingsChanged(); host.rerender() }

    /** Whether the organisation's config sets [key] (DeviceOps: the sent keys are the managed ones). */
    private fun managed(st: UiState, key: String?) = key != null && st.managed?.keys?.contains(key) == true

    private fun switchRow(
        title: String, sub: String?, get: (UiState) -> Boolean, locked: (UiState) -> Boolean, set: (Boolean) -> Unit,
    ): ToggleSwitch {
        val sw = ToggleSwitch(ctx)
        val row = linear(ctx, vertical = false).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(twoLine(title, sub).apply { background = null }, lpw())
            addView(sw)
        }
        var last = UiState.EMPTY
        row.setOnClickListener { if (!locked(last)) { sw.checked = !sw.checked; set(sw.checked) } }
        refreshers += { st -> last = st; sw.checked = get(st); sw.enabledLook = !locked(st) }
        body.addView(row, lp(MATCH, WRAP))
        return sw
    }

    private fun safetySwitch(
        title: String, sub: String, get: (FfiSafetyPolicy) -> Boolean, set: (FfiSafetyPolicy, Boolean) -> FfiSafetyPolicy,
    ) = switchRow(title, sub, { st -> get(policy(st)) }, { st -> st.safety?.locked == true }) { v ->
        changeSafety(ChangeSafetyPolicy(set, v))
    }

    /** The policy on screen: the organization's when it locks it, else my own choice as Prefs keep it (0 minutes = off). */
    private fun policy(s: UiState): FfiSafetyPolicy = s.safety?.takeIf { it.locked }?.policy ?: FfiSafetyPolicy(
        prefs.safetyManDown, prefs.safetyTilt, prefs.safetyNoMotionMin.takeIf { it > 0 }?.toUShort(),
        prefs.safetyCheckInMin.takeIf { it > 0 }?.toUShort(), prefs.safetyPreAlertS.toUShort(), false)

    private fun changeSafety(edit: (FfiSafetyPolicy) -> FfiSafetyPolicy) {
        val svc = host.service ?: return host.toast("Not ready yet")
        svc.setUserSafety(edit(policy(host.state)))
        host.rerender()
    }

    private fun pickLocation(hex: String, name: String) {
        val svc = host.service ?: return host.toast("Not ready yet")
        val list = linear(ctx, vertical = true)
        var dlg: android.app.Dialog? = null
        (listOf<FfiLocationMode?>(null) + FfiLocationMode.values()).forEach { mode ->
            list.addView(twoLine(mode?.let { locationModeLabel(it) } ?: "Channel default", null).apply {
                setOnClickListener { dlg?.dismiss(); svc.setUserLocationMode(hex, mode) }
            }, lp(MATCH, WRAP))
        }
        dlg = AirDialog(ctx).title("Share my location in $name").view(list).negative("Close").show()
    }

    /** The PTT button, one of the phone's bonded Bluetooth devices (paired in the system's settings). */
    private fun pickAccessory() {
        val svc = host.service ?: return host.toast("Not ready yet")
        val paired = svc.pairedAccessories()
        if (paired.isEmpty()) {
            if (ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ctx.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 2)
            } else host.toast("Pair the button in the phone's Bluetooth settings first")
            return
        }
        val list = linear(ctx, vertical = true)
        var dlg: android.app.Dialog? = null
        paired.forEach { p ->
            list.addView(twoLine(p.name, if (p.kind == "spp") "Bluetooth Classic" else "Bluetooth LE").apply {
                setOnClickListener {
                    dlg?.dismiss()
                    prefs.accessoryAddress = p.address
                    prefs.accessoryName = p.name
                    prefs.accessoryKind = p.kind
                    svc.settingsChanged()
                    host.rerender()
                }
            }, lp(MATCH, WRAP))
        }
        dlg = AirDialog(ctx).title("PTT button").view(list).negative("Close").show()
    }

    private fun ask(title: String, message: String, current: String, onSave: (String) -> Unit) {
        val input = inputField(ctx, title).apply { setText(current) }
        AirDialog(ctx).title(title).message(message).view(input).keyboard(true).negative()
            .positive("Save") { onSave(input.text.toString().trim()) }.show()
    }
}
