/*
 * Models a closed set of events as one sealed hierarchy. Each variant is either a singleton object
 * with no data or a data class that holds the values for that event. Because the base class is
 * sealed, a `when` expression over FfiEvent must cover every variant, so adding or removing a
 * variant forces every such consumer to change. The empty companion objects declare no members,
 * but they give each type a companion that extension members can attach to.
 */
package uniffi.ptt_ffi

sealed class FfiEvent {
    data class Enrolled(
        val orgName: kotlin.String
    ) : FfiEvent() {
        companion object
    }

    data class SafetyCheckInDue(
        val deadlineMs: ULong
    ) : FfiEvent() {
        companion object
    }

    data class SafetyPreAlert(
        val reason: FfiSafetyReason,
        val deadlineMs: ULong
    ) : FfiEvent() {
        companion object
    }

    /**
     * Variants with no data are singletons, so a consumer matches them with `is` or by identity,
     * and every instance is the same object.
     */
    object SafetyCleared : FfiEvent()

    object SafetyStatusChanged : FfiEvent()

    object AddDeviceMode : FfiEvent()

    object EnrollFailed : FfiEvent()

    object Revoked : FfiEvent()

    /**
     * Like every variant here that has ByteArray fields, the generated equals and hashCode compare
     * arrays by reference. Two PrivateCall values built from separate arrays with the same bytes
     * are therefore unequal, so compare group contents with contentEquals.
     */
    data class PrivateCall(
        val group: ByteArray,
        val peerName: kotlin.String,
        val incoming: Boolean
    ) : FfiEvent() {
        companion object
    }

    data class VoiceNoteReceived(
        val group: ByteArray,
        val from: ByteArray,
        val fromName: kotlin.String,
        val burstId: UInt,
        val pcmMs: UInt,
        val note: ByteArray
    ) : FfiEvent() {
        companion object
    }

    /**
     * SosReceived and SosUpdated have the same fields, so a consumer can tell them apart only by
     * their type. Location, battery and text are each nullable, so any one of them can be missing
     * on its own.
     */
    data class SosReceived(
        val group: ByteArray,
        val from: ByteArray,
        val fromName: kotlin.String,
        val sosId: UInt,
        val location: FfiLocation?,
        val battery: UByte?,
        val text: kotlin.String?
    ) : FfiEvent() {
        companion object
    }

    data class SosUpdated(
        val group: ByteArray,
        val from: ByteArray,
        val fromName: kotlin.String,
        val sosId: UInt,
        val location: FfiLocation?,
        val battery: UByte?,
        val text: kotlin.String?
    ) : FfiEvent() {
        companion object
    }

    /**
     * SosStopped holds no group or sender, so it can be linked to an earlier SOS event only
     * through sosId.
     */
    data class SosStopped(
        val sosId: UInt,
        val acked: Boolean
    ) : FfiEvent() {
        companion object
    }

    data class SosAcked(
        val sosId: UInt,
        val byName: kotlin.String
    ) : FfiEvent() {
        companion object
    }

    data class LocationReceived(
        val group: ByteArray,
        val from: ByteArray,
        val fromName: kotlin.String,
        val location: FfiLocation,
        val state: FfiMoveState,
        val tsMs: ULong
    ) : FfiEvent() {
        companion object
    }

    data class RollCallRequested(
        val group: ByteArray,
        val rcId: UInt,
        val from: ByteArray,
        val fromName: kotlin.String
    ) : FfiEvent() {
        companion object
    }

    data class RollCallAnswered(
        val group: ByteArray,
        val rcId: UInt,
        val from: ByteArray,
        val fromName: kotlin.String
    ) : FfiEvent() {
        companion object
    }

    data class LocateRequested(
        val group: ByteArray
    ) : FfiEvent() {
        companion object
    }

    object LocationStatusChanged : FfiEvent()

    /**
     * The code field is a UByte ranging from 0 to 255. Converting it with toInt() keeps that
     * range, while toByte() turns 200 into -56.
     */
    data class StatusReceived(
        val group: ByteArray,
        val from: ByteArray,
        val fromName: kotlin.String,
        val code: UByte,
        val label: kotlin.String,
        val urgent: Boolean,
        val msgId: ULong,
        val timestamp: UInt
    ) : FfiEvent() {
        companion object
    }

    data class Prompt(
        val prompt: FfiPrompt
    ) : FfiEvent() {
        companion object
    }

    data class Warning(
        val warning: FfiWarning
    ) : FfiEvent() {
        companion object
    }

    data class ActiveGroupChanged(
        val group: ByteArray
    ) : FfiEvent() {
        companion object
    }

    object GroupsChanged : FfiEvent()

    data class FloorChanged(
        val group: ByteArray,
        val state: FfiFloor
    ) : FfiEvent() {
        companion object
    }

    object MicOn : FfiEvent()

    object MicOff : FfiEvent()

    data class CallEnded(
        val group: ByteArray
    ) : FfiEvent() {
        companion object
    }

    data class Tone(
        val tone: FfiTone
    ) : FfiEvent() {
        companion object
    }

    data class PeerSeen(
        val group: ByteArray,
        val device: ByteArray,
        val name: kotlin.String,
        val caps: UByte
    ) : FfiEvent() {
        companion object
    }

    /**
     * Only here is group nullable, so a consumer must handle a text event that carries no group.
     */
    data class TextReceived(
        val group: ByteArray?,
        val from: ByteArray,
        val fromName: kotlin.String,
        val text: kotlin.String,
        val msgId: ULong,
        val timestamp: UInt
    ) : FfiEvent() {
        companion object
    }

    data class TextDelivery(
        val msgId: ULong,
        val acked: UInt,
        val total: UInt
    ) : FfiEvent() {
        companion object
    }

    data class TransportChanged(
        val group: ByteArray,
        val state: FfiTransportState
    ) : FfiEvent() {
        companion object
    }

    data class RelayStatus(
        val status: FfiRelayStatus
    ) : FfiEvent() {
        companion object
    }

    /**
     * The json text is passed on unparsed, and nothing here checks its format.
     */
    data class DeviceMessage(
        val json: kotlin.String
    ) : FfiEvent() {
        companion object
    }

    companion object
}
