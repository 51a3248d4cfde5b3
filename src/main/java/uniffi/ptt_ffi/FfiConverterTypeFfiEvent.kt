/*
 * Converts FfiEvent values to and from a flat byte encoding held in a java.nio.ByteBuffer, where
 * each event starts with a 4-byte integer tag (1 to 35) followed by its fields in a fixed order.
 * read turns the tag back into the matching FfiEvent subtype and rebuilds its fields by calling
 * the field converters one after another on the same buffer. write emits the same tag and the same
 * field sequence. allocationSize predicts how many bytes write will need. All three methods share
 * one invariant: for every variant, the tag number and the order and converter of each field must
 * be identical, or bytes written by one side decode as the wrong event or the wrong fields.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

/**
 * Stateless singleton that holds no fields, so the same instance can serve every call. Its only
 * shared state is the ByteBuffer passed in, whose position each method moves forward as it reads
 * or writes. Any change to a variant's tag or field list has to be made in read, allocationSize
 * and write together.
 */
public object FfiConverterTypeFfiEvent : FfiConverterRustBuffer<FfiEvent> {
    /**
     * Decodes one event starting at the buffer's current position and leaves the position just
     * past its last field. Kotlin evaluates constructor arguments left to right, so each converter
     * call below consumes the next bytes in turn. The textual order of those calls is therefore
     * the wire order of the fields. For example, a buffer holding tag 19 followed by an encoded
     * byte array yields CallEnded with that array as its group.
     */
    override fun read(buf: ByteBuffer): FfiEvent {
        // getInt consumes four bytes in the buffer's byte order and advances the position by 4.
        // Any tag outside 1..35, such as 0, 36 or a negative number, reaches the else branch and
        // throws a RuntimeException. By then the buffer's position already sits past the tag.
        return when(buf.getInt()) {
            // Tags 1 and 2 carry no payload. Reading them consumes only the 4-byte tag and returns
            // the shared MicOn or MicOff object rather than a new instance.
            1 -> FfiEvent.MicOn
            2 -> FfiEvent.MicOff
            // The nested converter reads its own encoding of the tone from the same buffer. How
            // many bytes it consumes is decided by that converter, not here.
            3 -> FfiEvent.Tone(
                FfiConverterTypeFfiTone.read(buf),
                )
            4 -> FfiEvent.Prompt(
                FfiConverterTypeFfiPrompt.read(buf),
                )
            // The group array is read before the floor state, matching the order in write.
            // Reversing these two calls would hand the floor converter the group's bytes.
            5 -> FfiEvent.FloorChanged(
                FfiConverterByteArray.read(buf),
                FfiConverterTypeFfiFloor.read(buf),
                )
            // The six fields are matched to the constructor by position only. fromName and text
            // are both strings, so swapping those two calls would compile and run but put each
            // value in the other's place. The same holds for any two adjacent fields of equal type
            // elsewhere in this method. group is the only optional field of this variant and is
            // read first.
            6 -> FfiEvent.TextReceived(
                FfiConverterOptionalByteArray.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterUInt.read(buf),
                )
            // One string makes up the whole payload of this variant.
            7 -> FfiEvent.DeviceMessage(
                FfiConverterString.read(buf),
                )
            // burstId and pcmMs are both UInts read back to back. Only their position decides
            // which value lands in which property. The note bytes come last, after the two
            // numbers.
            8 -> FfiEvent.VoiceNoteReceived(
                FfiConverterByteArray.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterByteArray.read(buf),
                )
            // Tags 9 and 10 use exactly the same seven-field layout, so nothing but the tag tells
            // SosReceived from SosUpdated. Location, battery and text are read through optional
            // converters, so each may come back null.
            9 -> FfiEvent.SosReceived(
                FfiConverterByteArray.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterOptionalTypeFfiLocation.read(buf),
                FfiConverterOptionalUByte.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            // Same field sequence as tag 9. If one of the two layouts is changed, the other,
            // allocationSize and write must be checked separately, because they no longer share
            // code.
            10 -> FfiEvent.SosUpdated(
                FfiConverterByteArray.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterOptionalTypeFfiLocation.read(buf),
                FfiConverterOptionalUByte.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            // Reads the numeric sosId first, then byName as a string.
            11 -> FfiEvent.SosAcked(
                FfiConverterUInt.read(buf),
                FfiConverterString.read(buf),
                )
            // Reads sosId first, then the acked flag as a Boolean.
            12 -> FfiEvent.SosStopped(
                FfiConverterUInt.read(buf),
                FfiConverterBoolean.read(buf),
                )
            // Two byte arrays come first, taken as group and then device, followed by the name and
            // a single unsigned byte for caps.
            13 -> FfiEvent.PeerSeen(
                FfiConverterByteArray.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                FfiConverterUByte.read(buf),
                )
            // Reads the group before the transport state, the same order write uses at tag 14.
            14 -> FfiEvent.TransportChanged(
                FfiConverterByteArray.read(buf),
                FfiConverterTypeFfiTransportState.read(buf),
                )
            // Delegates the whole payload to the relay-status converter.
            15 -> FfiEvent.RelayStatus(
                FfiConverterTypeFfiRelayStatus.read(buf),
                )
            // The group byte array is the whole payload of this variant.
            16 -> FfiEvent.ActiveGroupChanged(
                FfiConverterByteArray.read(buf),
                )
            // Tag 17 has no fields and returns the GroupsChanged object without reading further.
            17 -> FfiEvent.GroupsChanged
            // Reads group, then peerName, then the incoming flag.
            18 -> FfiEvent.PrivateCall(
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                FfiConverterBoolean.read(buf),
                )
            // Carries only a group, with the same layout as ActiveGroupChanged and
            // LocateRequested. Again only the tag separates them.
            19 -> FfiEvent.CallEnded(
                FfiConverterByteArray.read(buf),
                )
            // Tag 20 carries nothing beyond the tag itself.
            20 -> FfiEvent.AddDeviceMode
            // At eight fields this is the longest record. It holds two byte arrays, two strings
            // separated by the UByte code, then the urgent flag, a ULong msgId and a UInt
            // timestamp.
            21 -> FfiEvent.StatusReceived(
                FfiConverterByteArray.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                FfiConverterUByte.read(buf),
                FfiConverterString.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterUInt.read(buf),
                )
            // Tags 22 and 23 share one layout: group, rcId, from, fromName. The tag alone decides
            // whether the result is a request or an answer.
            22 -> FfiEvent.RollCallRequested(
                FfiConverterByteArray.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                )
            // Same field order as tag 22. Note that rcId sits between the two byte arrays, not
            // after them.
            23 -> FfiEvent.RollCallAnswered(
                FfiConverterByteArray.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                )
            // msgId is read as a ULong, followed by two UInts taken as acked and then total.
            // Swapping the last two would invert the counts without raising any error.
            24 -> FfiEvent.TextDelivery(
                FfiConverterULong.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                )
            // Reads orgName as the sole field.
            25 -> FfiEvent.Enrolled(
                FfiConverterString.read(buf),
                )
            // Tags 26 and 27 are payload-free and return shared objects.
            26 -> FfiEvent.Revoked
            27 -> FfiEvent.EnrollFailed
            // The warning converter consumes the rest of this event's bytes.
            28 -> FfiEvent.Warning(
                FfiConverterTypeFfiWarning.read(buf),
                )
            // Here location is read with the non-optional converter, unlike the SOS variants. The
            // bytes therefore never carry an absent location for this tag, and a null cannot be
            // written for it.
            29 -> FfiEvent.LocationReceived(
                FfiConverterByteArray.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                FfiConverterTypeFfiLocation.read(buf),
                FfiConverterTypeFfiMoveState.read(buf),
                FfiConverterULong.read(buf),
                )
            // Carries only a group byte array.
            30 -> FfiEvent.LocateRequested(
                FfiConverterByteArray.read(buf),
                )
            // Tag 31 has no payload.
            31 -> FfiEvent.LocationStatusChanged
            // Reads the safety reason first, then deadlineMs as a ULong.
            32 -> FfiEvent.SafetyPreAlert(
                FfiConverterTypeFfiSafetyReason.read(buf),
                FfiConverterULong.read(buf),
                )
            // Carries only deadlineMs.
            33 -> FfiEvent.SafetyCheckInDue(
                FfiConverterULong.read(buf),
                )
            // Tags 34 and 35 close the range and carry no payload. 35 is the highest tag this
            // method accepts.
            34 -> FfiEvent.SafetyCleared
            35 -> FfiEvent.SafetyStatusChanged
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Computes how many bytes write will emit for the given event, without touching any buffer. It
     * adds 4 for the tag and then asks each field's converter for its own size, in the same set of
     * fields that write emits. A payload-free variant such as MicOn totals exactly 4. TextDelivery
     * totals 4 plus the ULong, UInt and UInt sizes of msgId, acked and total. If a buffer is sized
     * from this total, any undercount makes a later put in write throw BufferOverflowException.
     */
    override fun allocationSize(value: FfiEvent): ULong {
        // This when has no else branch, yet it is returned as a value. The compiler therefore
        // accepts it only while every FfiEvent subtype is covered, so adding a variant to FfiEvent
        // fails to compile here until a size branch is added.
        return when(value) {
            is FfiEvent.MicOn -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is FfiEvent.MicOff -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is FfiEvent.Tone -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterTypeFfiTone.allocationSize(value.`tone`)
                )
            }
            is FfiEvent.Prompt -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterTypeFfiPrompt.allocationSize(value.`prompt`)
                )
            }
            is FfiEvent.FloorChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                    + FfiConverterTypeFfiFloor.allocationSize(value.`state`)
                )
            }
            is FfiEvent.TextReceived -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterOptionalByteArray.allocationSize(value.`group`)
                    + FfiConverterByteArray.allocationSize(value.`from`)
                    + FfiConverterString.allocationSize(value.`fromName`)
                    + FfiConverterString.allocationSize(value.`text`)
                    + FfiConverterULong.allocationSize(value.`msgId`)
                    + FfiConverterUInt.allocationSize(value.`timestamp`)
                )
            }
            is FfiEvent.DeviceMessage -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.`json`)
                )
            }
            is FfiEvent.VoiceNoteReceived -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                    + FfiConverterByteArray.allocationSize(value.`from`)
                    + FfiConverterString.allocationSize(value.`fromName`)
                    + FfiConverterUInt.allocationSize(value.`burstId`)
                    + FfiConverterUInt.allocationSize(value.`pcmMs`)
                    + FfiConverterByteArray.allocationSize(value.`note`)
                )
            }
            is FfiEvent.SosReceived -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                    + FfiConverterByteArray.allocationSize(value.`from`)
                    + FfiConverterString.allocationSize(value.`fromName`)
                    + FfiConverterUInt.allocationSize(value.`sosId`)
                    + FfiConverterOptionalTypeFfiLocation.allocationSize(value.`location`)
                    + FfiConverterOptionalUByte.allocationSize(value.`battery`)
                    + FfiConverterOptionalString.allocationSize(value.`text`)
                )
            }
            is FfiEvent.SosUpdated -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                    + FfiConverterByteArray.allocationSize(value.`from`)
                    + FfiConverterString.allocationSize(value.`fromName`)
                    + FfiConverterUInt.allocationSize(value.`sosId`)
                    + FfiConverterOptionalTypeFfiLocation.allocationSize(value.`location`)
                    + FfiConverterOptionalUByte.allocationSize(value.`battery`)
                    + FfiConverterOptionalString.allocationSize(value.`text`)
                )
            }
            is FfiEvent.SosAcked -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterUInt.allocationSize(value.`sosId`)
                    + FfiConverterString.allocationSize(value.`byName`)
                )
            }
            is FfiEvent.SosStopped -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterUInt.allocationSize(value.`sosId`)
                    + FfiConverterBoolean.allocationSize(value.`acked`)
                )
            }
            is FfiEvent.PeerSeen -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                    + FfiConverterByteArray.allocationSize(value.`device`)
                    + FfiConverterString.allocationSize(value.`name`)
                    + FfiConverterUByte.allocationSize(value.`caps`)
                )
            }
            is FfiEvent.TransportChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                    + FfiConverterTypeFfiTransportState.allocationSize(value.`state`)
                )
            }
            is FfiEvent.RelayStatus -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterTypeFfiRelayStatus.allocationSize(value.`status`)
                )
            }
            is FfiEvent.ActiveGroupChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                )
            }
            is FfiEvent.GroupsChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is FfiEvent.PrivateCall -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                    + FfiConverterString.allocationSize(value.`peerName`)
                    + FfiConverterBoolean.allocationSize(value.`incoming`)
                )
            }
            is FfiEvent.CallEnded -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                )
            }
            is FfiEvent.AddDeviceMode -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is FfiEvent.StatusReceived -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                    + FfiConverterByteArray.allocationSize(value.`from`)
                    + FfiConverterString.allocationSize(value.`fromName`)
                    + FfiConverterUByte.allocationSize(value.`code`)
                    + FfiConverterString.allocationSize(value.`label`)
                    + FfiConverterBoolean.allocationSize(value.`urgent`)
                    + FfiConverterULong.allocationSize(value.`msgId`)
                    + FfiConverterUInt.allocationSize(value.`timestamp`)
                )
            }
            is FfiEvent.RollCallRequested -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                    + FfiConverterUInt.allocationSize(value.`rcId`)
                    + FfiConverterByteArray.allocationSize(value.`from`)
                    + FfiConverterString.allocationSize(value.`fromName`)
                )
            }
            is FfiEvent.RollCallAnswered -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                    + FfiConverterUInt.allocationSize(value.`rcId`)
                    + FfiConverterByteArray.allocationSize(value.`from`)
                    + FfiConverterString.allocationSize(value.`fromName`)
                )
            }
            is FfiEvent.TextDelivery -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterULong.allocationSize(value.`msgId`)
                    + FfiConverterUInt.allocationSize(value.`acked`)
                    + FfiConverterUInt.allocationSize(value.`total`)
                )
            }
            is FfiEvent.Enrolled -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.`orgName`)
                )
            }
            is FfiEvent.Revoked -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is FfiEvent.EnrollFailed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is FfiEvent.Warning -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterTypeFfiWarning.allocationSize(value.`warning`)
                )
            }
            is FfiEvent.LocationReceived -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                    + FfiConverterByteArray.allocationSize(value.`from`)
                    + FfiConverterString.allocationSize(value.`fromName`)
                    + FfiConverterTypeFfiLocation.allocationSize(value.`location`)
                    + FfiConverterTypeFfiMoveState.allocationSize(value.`state`)
                    + FfiConverterULong.allocationSize(value.`tsMs`)
                )
            }
            is FfiEvent.LocateRequested -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterByteArray.allocationSize(value.`group`)
                )
            }
            is FfiEvent.LocationStatusChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is FfiEvent.SafetyPreAlert -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterTypeFfiSafetyReason.allocationSize(value.`reason`)
                    + FfiConverterULong.allocationSize(value.`deadlineMs`)
                )
            }
            is FfiEvent.SafetyCheckInDue -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterULong.allocationSize(value.`deadlineMs`)
                )
            }
            is FfiEvent.SafetyCleared -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is FfiEvent.SafetyStatusChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
        }
    }

    /**
     * Appends one event at the buffer's current position: first the 4-byte tag, then each field
     * through its converter, advancing the position as it goes. The tag values and field order
     * mirror read case by case, so a buffer filled here and rewound can be decoded back into an
     * equal event. The buffer must have at least allocationSize(value) bytes remaining.
     */
    override fun write(value: FfiEvent, buf: ByteBuffer) {
        // There is no else branch here either, so every subtype needs its own case. The trailing
        // Unit in each branch only makes the branch evaluate to Unit.
        when(value) {
            is FfiEvent.MicOn -> {
                // Tag 1 must match the MicOn case in read. Nothing follows the tag for this
                // variant.
                buf.putInt(1)
                Unit
            }
            is FfiEvent.MicOff -> {
                buf.putInt(2)
                Unit
            }
            is FfiEvent.Tone -> {
                buf.putInt(3)
                // The tone's bytes follow the tag directly, produced by the same converter that
                // read uses.
                FfiConverterTypeFfiTone.write(value.`tone`, buf)
                Unit
            }
            is FfiEvent.Prompt -> {
                buf.putInt(4)
                FfiConverterTypeFfiPrompt.write(value.`prompt`, buf)
                Unit
            }
            is FfiEvent.FloorChanged -> {
                buf.putInt(5)
                // group is written before state, the order read expects for tag 5.
                FfiConverterByteArray.write(value.`group`, buf)
                FfiConverterTypeFfiFloor.write(value.`state`, buf)
                Unit
            }
            is FfiEvent.TextReceived -> {
                buf.putInt(6)
                // group goes through the optional converter, so a null group is encoded rather
                // than rejected. The remaining five fields are required.
                FfiConverterOptionalByteArray.write(value.`group`, buf)
                FfiConverterByteArray.write(value.`from`, buf)
                FfiConverterString.write(value.`fromName`, buf)
                FfiConverterString.write(value.`text`, buf)
                // msgId is written as a ULong and timestamp as a UInt. Changing either type here
                // would require the same change in read and allocationSize.
                FfiConverterULong.write(value.`msgId`, buf)
                FfiConverterUInt.write(value.`timestamp`, buf)
                Unit
            }
            is FfiEvent.DeviceMessage -> {
                buf.putInt(7)
                // The json string is written through the plain string converter like any other
                // text field.
                FfiConverterString.write(value.`json`, buf)
                Unit
            }
            is FfiEvent.VoiceNoteReceived -> {
                buf.putInt(8)
                // The same sequence as read for tag 8: two byte arrays, the name, burstId, pcmMs,
                // then the note bytes.
                FfiConverterByteArray.write(value.`group`, buf)
                FfiConverterByteArray.write(value.`from`, buf)
                FfiConverterString.write(value.`fromName`, buf)
                FfiConverterUInt.write(value.`burstId`, buf)
                FfiConverterUInt.write(value.`pcmMs`, buf)
                FfiConverterByteArray.write(value.`note`, buf)
                Unit
            }
            is FfiEvent.SosReceived -> {
                buf.putInt(9)
                // Layout shared with tag 10 below. Only the tag written, 9 versus 10, differs.
                FfiConverterByteArray.write(value.`group`, buf)
                FfiConverterByteArray.write(value.`from`, buf)
                FfiConverterString.write(value.`fromName`, buf)
                FfiConverterUInt.write(value.`sosId`, buf)
                // location, battery and text use the optional converters, so null values for them
                // are valid input here.
                FfiConverterOptionalTypeFfiLocation.write(value.`location`, buf)
                FfiConverterOptionalUByte.write(value.`battery`, buf)
                FfiConverterOptionalString.write(value.`text`, buf)
                Unit
            }
            is FfiEvent.SosUpdated -> {
                // Tag 10 writes the SosUpdated fields in the very order used for tag 9.
                buf.putInt(10)
                FfiConverterByteArray.write(value.`group`, buf)
                FfiConverterByteArray.write(value.`from`, buf)
                FfiConverterString.write(value.`fromName`, buf)
                FfiConverterUInt.write(value.`sosId`, buf)
                FfiConverterOptionalTypeFfiLocation.write(value.`location`, buf)
                FfiConverterOptionalUByte.write(value.`battery`, buf)
                FfiConverterOptionalString.write(value.`text`, buf)
                Unit
            }
            is FfiEvent.SosAcked -> {
                // sosId is written first, then byName.
                buf.putInt(11)
                FfiConverterUInt.write(value.`sosId`, buf)
                FfiConverterString.write(value.`byName`, buf)
                Unit
            }
            is FfiEvent.SosStopped -> {
                // sosId is written first, then the acked flag.
                buf.putInt(12)
                FfiConverterUInt.write(value.`sosId`, buf)
                FfiConverterBoolean.write(value.`acked`, buf)
                Unit
            }
            is FfiEvent.PeerSeen -> {
                // Order is group, device, name, caps. The two leading byte arrays are not
                // interchangeable on the reading side.
                buf.putInt(13)
                FfiConverterByteArray.write(value.`group`, buf)
                FfiConverterByteArray.write(value.`device`, buf)
                FfiConverterString.write(value.`name`, buf)
                FfiConverterUByte.write(value.`caps`, buf)
                Unit
            }
            is FfiEvent.TransportChanged -> {
                // group is written before the transport state.
                buf.putInt(14)
                FfiConverterByteArray.write(value.`group`, buf)
                FfiConverterTypeFfiTransportState.write(value.`state`, buf)
                Unit
            }
            is FfiEvent.RelayStatus -> {
                // The relay-status converter writes the whole payload.
                buf.putInt(15)
                FfiConverterTypeFfiRelayStatus.write(value.`status`, buf)
                Unit
            }
            is FfiEvent.ActiveGroupChanged -> {
                // A lone group array follows tag 16.
                buf.putInt(16)
                FfiConverterByteArray.write(value.`group`, buf)
                Unit
            }
            is FfiEvent.GroupsChanged -> {
                // Tag 17 is written with no fields, matching the GroupsChanged case in read.
                buf.putInt(17)
                Unit
            }
            is FfiEvent.PrivateCall -> {
                // group, then peerName, then the incoming flag.
                buf.putInt(18)
                FfiConverterByteArray.write(value.`group`, buf)
                FfiConverterString.write(value.`peerName`, buf)
                FfiConverterBoolean.write(value.`incoming`, buf)
                Unit
            }
            is FfiEvent.CallEnded -> {
                // Tag 19 followed by the group array.
                buf.putInt(19)
                FfiConverterByteArray.write(value.`group`, buf)
                Unit
            }
            is FfiEvent.AddDeviceMode -> {
                // Tag 20 is written alone.
                buf.putInt(20)
                Unit
            }
            is FfiEvent.StatusReceived -> {
                // The eight StatusReceived fields are written in read's order, with code as a
                // single UByte placed between fromName and label.
                buf.putInt(21)
                FfiConverterByteArray.write(value.`group`, buf)
                FfiConverterByteArray.write(value.`from`, buf)
                FfiConverterString.write(value.`fromName`, buf)
                FfiConverterUByte.write(value.`code`, buf)
                FfiConverterString.write(value.`label`, buf)
                FfiConverterBoolean.write(value.`urgent`, buf)
                FfiConverterULong.write(value.`msgId`, buf)
                FfiConverterUInt.write(value.`timestamp`, buf)
                Unit
            }
            is FfiEvent.RollCallRequested -> {
                // rcId goes between group and from, for both roll-call tags.
                buf.putInt(22)
                FfiConverterByteArray.write(value.`group`, buf)
                FfiConverterUInt.write(value.`rcId`, buf)
                FfiConverterByteArray.write(value.`from`, buf)
                FfiConverterString.write(value.`fromName`, buf)
                Unit
            }
            is FfiEvent.RollCallAnswered -> {
                // Same layout as tag 22 but with tag 23.
                buf.putInt(23)
                FfiConverterByteArray.write(value.`group`, buf)
                FfiConverterUInt.write(value.`rcId`, buf)
                FfiConverterByteArray.write(value.`from`, buf)
                FfiConverterString.write(value.`fromName`, buf)
                Unit
            }
            is FfiEvent.TextDelivery -> {
                // msgId first, then acked and total. The last two are both UInts and are told
                // apart only by order.
                buf.putInt(24)
                FfiConverterULong.write(value.`msgId`, buf)
                FfiConverterUInt.write(value.`acked`, buf)
                FfiConverterUInt.write(value.`total`, buf)
                Unit
            }
            is FfiEvent.Enrolled -> {
                // Only the organisation name string follows tag 25.
                buf.putInt(25)
                FfiConverterString.write(value.`orgName`, buf)
                Unit
            }
            is FfiEvent.Revoked -> {
                // Payload-free, like tag 27 just below.
                buf.putInt(26)
                Unit
            }
            is FfiEvent.EnrollFailed -> {
                // Tag 27 is written alone.
                buf.putInt(27)
                Unit
            }
            is FfiEvent.Warning -> {
                // The warning converter writes all bytes after the tag.
                buf.putInt(28)
                FfiConverterTypeFfiWarning.write(value.`warning`, buf)
                Unit
            }
            is FfiEvent.LocationReceived -> {
                // Order is group, from, fromName, location, state, tsMs, exactly as read rebuilds
                // it.
                buf.putInt(29)
                FfiConverterByteArray.write(value.`group`, buf)
                FfiConverterByteArray.write(value.`from`, buf)
                FfiConverterString.write(value.`fromName`, buf)
                // location goes through the non-optional converter, so the value always holds a
                // location for this variant.
                FfiConverterTypeFfiLocation.write(value.`location`, buf)
                FfiConverterTypeFfiMoveState.write(value.`state`, buf)
                FfiConverterULong.write(value.`tsMs`, buf)
                Unit
            }
            is FfiEvent.LocateRequested -> {
                // Tag 30 followed by the group array.
                buf.putInt(30)
                FfiConverterByteArray.write(value.`group`, buf)
                Unit
            }
            is FfiEvent.LocationStatusChanged -> {
                // Tag 31 is written with no fields.
                buf.putInt(31)
                Unit
            }
            is FfiEvent.SafetyPreAlert -> {
                // reason is written before deadlineMs, which is a ULong.
                buf.putInt(32)
                FfiConverterTypeFfiSafetyReason.write(value.`reason`, buf)
                FfiConverterULong.write(value.`deadlineMs`, buf)
                Unit
            }
            is FfiEvent.SafetyCheckInDue -> {
                // Only deadlineMs follows tag 33.
                buf.putInt(33)
                FfiConverterULong.write(value.`deadlineMs`, buf)
                Unit
            }
            is FfiEvent.SafetyCleared -> {
                // Tag 34 is payload-free.
                buf.putInt(34)
                Unit
            }
            is FfiEvent.SafetyStatusChanged -> {
                // Tag 35 is the last one read accepts. A new variant would need the next number
                // here and a matching case in read.
                buf.putInt(35)
                Unit
            }
        }
    }
}
