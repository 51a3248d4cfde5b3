/*
 * Stores the app's settings as typed properties over one private SharedPreferences file. Each
 * getter reads its own key with a fixed default on every access, and each setter writes through
 * apply(), so nothing is cached in this object. String getters turn a null result into the
 * default, so callers never see null. autoAnswerCalls has no fixed default: until it is written,
 * it follows the current radioMode value, and once written it keeps its own value.
 */
package com.quabevel.rptt

import android.content.Context
import android.content.SharedPreferences

/** Persisted app settings, backed by SharedPreferences. */
class Prefs(context: Context) {
    /**
     * Uses the application context, so the stored preferences handle does not keep an Activity or
     * Service alive. MODE_PRIVATE limits the "rptt_prefs" file to this app.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("rptt_prefs", Context.MODE_PRIVATE)

    /**
     * Stored exactly as given, with no trimming. An empty string means no name has been set,
     * because the getter returns "" both when the key is absent and when the stored value is null.
     */
    var displayName: String
        get() = sp.getString("display_name", "") ?: ""
        set(v) = sp.edit().putString("display_name", v).apply()

    /**
     * The setter trims before storing, so " host:1 " is saved as "host:1". Every value written
     * through this property is therefore already trimmed when read back. An empty result means no
     * relay is configured.
     */
    var relayUrl: String
        get() = sp.getString("relay_url", "") ?: ""
        set(v) = sp.edit().putString("relay_url", v.trim()).apply()

    /** Radio Mode. Default OFF. */
    var radioMode: Boolean
        get() = sp.getBoolean("radio_mode", false)
        set(v) = sp.edit().putBoolean("radio_mode", v).apply()

    /**
     * Off until set, under the key "volume_key_ptt". The default lives only in this getter, so
     * changing it changes behaviour for every install that has never written the key.
     */
    var volumeKeyPtt: Boolean
        get() = sp.getBoolean("volume_key_ptt", false)
        set(v) = sp.edit().putBoolean("volume_key_ptt", v).apply()

    /** Accept press signals from external PTT buttons. Default OFF. */
    var externalButtons: Boolean
        get() = sp.getBoolean("external_buttons", false)
        set(v) = sp.edit().putBoolean("external_buttons", v).apply()

    /** Latching PTT mode: a press acquires/releases instead of holding the mic. */
    var tapToTalk: Boolean
        get() = sp.getBoolean("tap_to_talk", false)
        set(v) = sp.edit().putBoolean("tap_to_talk", v).apply()

    /** Play the short "you may talk" cue when a floor grant begins. Default ON. */
    var talkPermitTone: Boolean
        get() = sp.getBoolean("talk_permit_tone", true)
        set(v) = sp.edit().putBoolean("talk_permit_tone", v).apply()

    /** Manual busy state. Default OFF. */
    var busy: Boolean
        get() = sp.getBoolean("busy", false)
        set(v) = sp.edit().putBoolean("busy", v).apply()

    /** Whether we already showed the one-time background-reliability explainer. */
    var backgroundAsked: Boolean
        get() = sp.getBoolean("background_asked", false)
        set(v) = sp.edit().putBoolean("background_asked", v).apply()

    /** Local Bluetooth mesh. Default ON. */
    var meshEnabled: Boolean
        get() = sp.getBoolean("mesh_enabled", true)
        set(v) = sp.edit().putBoolean("mesh_enabled", v).apply()

    /** Wi-Fi mesh (off by default). */
    var wifiMeshEnabled: Boolean
        get() = sp.getBoolean("wifi_mesh_enabled", false)
        set(v) = sp.edit().putBoolean("wifi_mesh_enabled", v).apply()

    /** Open mesh network. Off by default. */
    var openMeshEnabled: Boolean
        get() = sp.getBoolean("open_mesh_enabled", false)
        set(v) = sp.edit().putBoolean("open_mesh_enabled", v).apply()

    /** This device's open-mesh name. */
    var openMeshNickname: String
        get() = sp.getString("open_mesh_nickname", "") ?: ""
        set(v) = sp.edit().putString("open_mesh_nickname", v).apply()

    /** This device's open-mesh identity, as hex. Empty until the open mesh first starts. */
    var openMeshIdentity: String
        get() = sp.getString("open_mesh_identity", "") ?: ""
        set(v) = sp.edit().putString("open_mesh_identity", v).apply()

    // ── Safety / man-down ─────────────────────────────────────────────────────

    var safetyUserSet: Boolean
        get() = sp.getBoolean("safety_user_set", false)
        set(v) = sp.edit().putBoolean("safety_user_set", v).apply()

    /**
     * Off until set. It is stored under its own key, independent of safetyUserSet and safetyTilt,
     * so writing one of these flags leaves the others unchanged.
     */
    var safetyManDown: Boolean
        get() = sp.getBoolean("safety_man_down", false)
        set(v) = sp.edit().putBoolean("safety_man_down", v).apply()

    /**
     * Off until set. Like the other safety flags, it is read fresh from preferences on each
     * access, so a change made through any Prefs instance is seen on the next read.
     */
    var safetyTilt: Boolean
        get() = sp.getBoolean("safety_tilt", false)
        set(v) = sp.edit().putBoolean("safety_tilt", v).apply()

    /** Minutes without movement before alerting (default 0). */
    var safetyNoMotionMin: Int
        get() = sp.getInt("safety_no_motion_min", 0)
        set(v) = sp.edit().putInt("safety_no_motion_min", v).apply()

    /** Minutes between "Am I OK?" check-ins (default 0). */
    var safetyCheckInMin: Int
        get() = sp.getInt("safety_check_in_min", 0)
        set(v) = sp.edit().putInt("safety_check_in_min", v).apply()

    /** Safety pre-alert countdown in seconds (default 30). */
    var safetyPreAlertS: Int
        get() = sp.getInt("safety_pre_alert_s", 30)
        set(v) = sp.edit().putInt("safety_pre_alert_s", v).apply()

    // ── Calls ─────────────────────────────────────────────────────────────────
    // Auto-answer incoming calls. Default mirrors radioMode.
    var autoAnswerCalls: Boolean
        get() = sp.getBoolean("auto_answer_calls", radioMode)
        set(v) = sp.edit().putBoolean("auto_answer_calls", v).apply()

    /**
     * Empty when no secondary group is stored. It is not trimmed, unlike relayUrl, so surrounding
     * whitespace is kept exactly as written.
     */
    var secondaryGroup: String
        get() = sp.getString("secondary_group", "") ?: ""
        set(v) = sp.edit().putString("secondary_group", v).apply()

    // ── Accessory PTT buttons ─────────────────────────────────────────────────
    // Whether headset buttons act as PTT (on, default).
    var headsetButtonPtt: Boolean
        get() = sp.getBoolean("headset_button_ptt", true)
        set(v) = sp.edit().putBoolean("headset_button_ptt", v).apply()

    // Paired accessory address. Empty = no accessory paired.
    var accessoryAddress: String
        get() = sp.getString("accessory_address", "") ?: ""
        set(v) = sp.edit().putString("accessory_address", v).apply()

    /**
     * Stored separately from accessoryAddress and accessoryKind. Writing one of them leaves the
     * others as they were, so callers that change the paired accessory must set each field they
     * need.
     */
    var accessoryName: String
        get() = sp.getString("accessory_name", "") ?: ""
        set(v) = sp.edit().putString("accessory_name", v).apply()

    /** Paired-button kind (default "ble"). */
    var accessoryKind: String
        get() = sp.getString("accessory_kind", "ble") ?: "ble"
        set(v) = sp.edit().putString("accessory_kind", v).apply()

    // ── Battery saver ─────────────────────────────────────────────────────────
    // Default level 1.
    var batterySaver: Int
        get() = sp.getInt("battery_saver", 1)
        set(v) = sp.edit().putInt("battery_saver", v).apply()

    // ── TTS: read channel texts aloud ─────────────────────────────────────────
    /** Speak received texts aloud. Default OFF. */
    var readTextsAloud: Boolean
        get() = sp.getBoolean("read_texts_aloud", false)
        set(v) = sp.edit().putBoolean("read_texts_aloud", v).apply()

    // ── Loud site ─────────────────────────────────────────────────────────────
    // Default OFF.
    var loudSite: Boolean
        get() = sp.getBoolean("loud_site", false)
        set(v) = sp.edit().putBoolean("loud_site", v).apply()
}
