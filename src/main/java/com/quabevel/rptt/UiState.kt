/*
 * Immutable view state: every field is a val, so a change means building a new UiState, and a held
 * instance's fields cannot be reassigned. The sixteen parameters without defaults must be given on
 * each construction. All later ones fall back to empty lists and maps, null, false, zero or -1, so
 * a call names only the values it changes. Nullable fields use null for nothing to show. Several
 * maps are keyed by group or member hex strings, and the Ffi types come from the ptt_ffi binding
 * package.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.FfiGroup
import uniffi.ptt_ffi.FfiGroupLocation
import uniffi.ptt_ffi.FfiLocation
import uniffi.ptt_ffi.FfiRelayStatus
import uniffi.ptt_ffi.FfiRollCall
import uniffi.ptt_ffi.FfiSafetyStatus
import uniffi.ptt_ffi.FfiSosDelivery

/** Snapshot the activity renders. */
class UiState(
    val ready: Boolean,
    val name: String,
    val fingerprint: String,
    val groups: List<FfiGroup>,
    val activeHex: String?,
    val relayStatus: FfiRelayStatus,
    /** Whether the relay link also runs over UDP. */
    val relayUdp: Boolean = false,
    val relayUrl: String?,
    val bleStatus: String,
    /** Short top-bar label for the Wi-Fi transport. */
    val wifiStatus: String = "",
    val nearby: Int,
    val floorText: String,
    val transmitting: Boolean,
    val receiving: Boolean,
    val ownSosActive: Boolean,
    val sosAlerts: List<SosAlert>,
    val chat: List<ChatItem>,
    /** Organization we enrolled into (null = standalone identity). */
    val orgName: String? = null,
    /** An enrollment is in flight. */
    val enrollPending: Boolean = false,
    /** Non-null while a join waits for approval. */
    val waitingApproval: WaitingInfo? = null,
    /** Show the invite affordance. */
    val inviteAllowed: Boolean = false,
    /** group hex → currently-transmitting member. */
    val talking: Map<String, String> = emptyMap(),
    /** The current talker's identity could not be verified. */
    val activeTalkerUnverified: Boolean = false,
    val voices: List<VoiceItem> = emptyList(),
    /** id of the burst currently being played back (-1 none). */
    val playingBurst: Int = -1,
    val transmitStartMs: Long = 0,
    val ownSosStartMs: Long = 0,
    /** Location captured for the own alert (null until known). */
    val ownSosLocation: FfiLocation? = null,
    /** Why there is no location fix for the own alert, if any. */
    val ownSosLocProblem: String? = null,
    /** Who acknowledged the own alert, once heard. */
    val ownSosAckedBy: String? = null,
    /** Delivery state of the own alert (null → none). */
    val ownSosDelivery: FfiSosDelivery? = null,
    /** One-shot location send feedback. */
    val locationNote: String? = null,
    /** Live locations for the active group. */
    val locationGroups: List<FfiGroupLocation> = emptyList(),
    /** Banner text while a location schedule runs. */
    val locationSchedule: String? = null,
    val locationWaiting: Int = 0,
    /** Members seen publishing a location, with their last time. */
    val memberLocs: Map<String, Long> = emptyMap(),
    /** Latest safety evaluation for the active group. */
    val safety: FfiSafetyStatus? = null,
    /** Current safety alert. */
    val safetyAlert: SafetyAlertUi? = null,
    /** The group call on screen (null = no call). */
    val call: CallUi? = null,
    /** Group whose call is playing right now. */
    val hearingHex: String? = null,
    /** Unheard-items badge per group hex. */
    val unheard: Map<String, Int> = emptyMap(),
    /** Missed voices are being caught up. */
    val catchingUp: Boolean = false,
    /** Transient status of a PTT accessory. */
    val accessoryStatus: String? = null,
    /** OS battery saver state. */
    val batterySaverOn: Boolean = false,
    /** In-flight managed sign-in. */
    val managed: ManagedState? = null,
    /** Form definitions for the active group. */
    val forms: List<FormDef> = emptyList(),
    /** Tours for the active group. */
    val tours: List<TourDef> = emptyList(),
    /** The live roll call on screen. */
    val rollCall: RollCallUi? = null,
    /** My record of the roll call. */
    val myRollCall: FfiRollCall? = null,
    /** member hex → latest reported position. */
    val memberPos: Map<String, MemberPos> = emptyMap(),
    /** My own position. */
    val myPos: MemberPos? = null,
    /** Map tile servers. */
    val mapServers: List<String> = emptyList(),
    /** Tasks on the active group. */
    val tasks: List<TaskUi> = emptyList(),
    /** Task supervision groups. */
    val taskSupervise: List<SuperviseGroup> = emptyList(),
    /** Free-mode notice (null = nothing to show). */
    val freeNotice: String? = null,
) {
    // Holds the shared starting value, reachable as UiState.EMPTY without building an instance.
    companion object {
        /**
         * Starting state before anything is known: not ready, relay disconnected with no URL, BLE
         * label "Starting...", floor text "Channel clear", nobody nearby, and no groups, active
         * group, alerts or chat. Every defaulted field keeps its default, so for example
         * playingBurst is -1, wifiStatus is empty and call is null. Because no field can be
         * reassigned, this single instance can be handed to every caller that needs a blank state.
         */
        val EMPTY = UiState(
            ready = false,
            name = "",
            fingerprint = "",
            groups = emptyList(),
            activeHex = null,
            relayStatus = FfiRelayStatus.DISCONNECTED,
            relayUdp = false,
            relayUrl = null,
            bleStatus = "Starting...",
            nearby = 0,
            floorText = "Channel clear",
            transmitting = false,
            receiving = false,
            ownSosActive = false,
            sosAlerts = emptyList(),
            chat = emptyList(),
        )
    }
}
