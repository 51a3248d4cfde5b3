/*
 * Serializes a group record as nineteen fields laid end to end in a fixed order: id bytes, name,
 * edition, optional channel, key epoch, four flags, member list, transport state, six more flags,
 * call peer name and call peer bytes. No field tags or lengths mark the record, so a field's
 * position is its only identity. The read, allocationSize and write methods must list the fields
 * in the same order. Adding, removing or moving one field in any of them shifts every later field.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiGroup: FfiConverterRustBuffer<FfiGroup> {
  override fun read(buf: ByteBuffer): FfiGroup {
    // The arguments are positional, so this list must match both the FfiGroup constructor's
    // parameter order and the order that write emits.
    return FfiGroup(
      FfiConverterByteArray.read(buf),
      FfiConverterString.read(buf),
      FfiConverterTypeFfiEdition.read(buf),
      FfiConverterOptionalUByte.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterSequenceTypeFfiMember.read(buf),
      FfiConverterTypeFfiTransportState.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterString.read(buf),
      FfiConverterByteArray.read(buf),
    )
  }

  /**
   * The sum is the exact byte count that write emits for this value. It depends on the lengths of
   * the strings, byte arrays and member list, so it differs from group to group. A field written
   * but left out here would make the count too small.
   */
  override fun allocationSize(value: FfiGroup) = (
      FfiConverterByteArray.allocationSize(value.`id`) +
      FfiConverterString.allocationSize(value.`name`) +
      FfiConverterTypeFfiEdition.allocationSize(value.`edition`) +
      FfiConverterOptionalUByte.allocationSize(value.`channel`) +
      FfiConverterUInt.allocationSize(value.`keyEpoch`) +
      FfiConverterBoolean.allocationSize(value.`isAdmin`) +
      FfiConverterBoolean.allocationSize(value.`openInvites`) +
      FfiConverterBoolean.allocationSize(value.`extendedReach`) +
      FfiConverterBoolean.allocationSize(value.`hasRelay`) +
      FfiConverterSequenceTypeFfiMember.allocationSize(value.`members`) +
      FfiConverterTypeFfiTransportState.allocationSize(value.`state`) +
      FfiConverterBoolean.allocationSize(value.`active`) +
      FfiConverterBoolean.allocationSize(value.`secondary`) +
      FfiConverterBoolean.allocationSize(value.`scanned`) +
      FfiConverterBoolean.allocationSize(value.`priority`) +
      FfiConverterBoolean.allocationSize(value.`privateCall`) +
      FfiConverterBoolean.allocationSize(value.`callIncoming`) +
      FfiConverterString.allocationSize(value.`callPeerName`) +
      FfiConverterByteArray.allocationSize(value.`callPeer`)
  )

  override fun write(value: FfiGroup, buf: ByteBuffer) {
      FfiConverterByteArray.write(value.`id`, buf)
      FfiConverterString.write(value.`name`, buf)
      FfiConverterTypeFfiEdition.write(value.`edition`, buf)
      FfiConverterOptionalUByte.write(value.`channel`, buf)
      FfiConverterUInt.write(value.`keyEpoch`, buf)
      FfiConverterBoolean.write(value.`isAdmin`, buf)
      FfiConverterBoolean.write(value.`openInvites`, buf)
      FfiConverterBoolean.write(value.`extendedReach`, buf)
      FfiConverterBoolean.write(value.`hasRelay`, buf)
      // The member list sits between the first four flags and the transport state. Its size grows
      // with the member count, so every later field starts at an offset that changes per group.
      FfiConverterSequenceTypeFfiMember.write(value.`members`, buf)
      FfiConverterTypeFfiTransportState.write(value.`state`, buf)
      FfiConverterBoolean.write(value.`active`, buf)
      FfiConverterBoolean.write(value.`secondary`, buf)
      FfiConverterBoolean.write(value.`scanned`, buf)
      FfiConverterBoolean.write(value.`priority`, buf)
      FfiConverterBoolean.write(value.`privateCall`, buf)
      FfiConverterBoolean.write(value.`callIncoming`, buf)
      FfiConverterString.write(value.`callPeerName`, buf)
      FfiConverterByteArray.write(value.`callPeer`, buf)
  }
}
