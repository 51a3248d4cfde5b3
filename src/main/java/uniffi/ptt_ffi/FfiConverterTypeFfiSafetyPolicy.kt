/*
 * Serializes FfiSafetyPolicy as its six fields placed back to back, with no tags or length prefix.
 * The fixed order is manDown, tilt, noMotionMin, checkInMin, preAlertS, locked. Nothing marks
 * where one field ends and the next begins, so read, write and allocationSize must all list the
 * fields in exactly this order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiSafetyPolicy : FfiConverterRustBuffer<FfiSafetyPolicy> {
  override fun read(buf: ByteBuffer): FfiSafetyPolicy {
      // The values are passed by position, so the read order must also match the parameter order
      // of the FfiSafetyPolicy constructor.
      return FfiSafetyPolicy(
          FfiConverterBoolean.read(buf),
          FfiConverterBoolean.read(buf),
          FfiConverterOptionalUShort.read(buf),
          FfiConverterOptionalUShort.read(buf),
          FfiConverterUShort.read(buf),
          FfiConverterBoolean.read(buf),
      )
  }

  override fun allocationSize(value: FfiSafetyPolicy) = (
      FfiConverterBoolean.allocationSize(value.`manDown`) +
      FfiConverterBoolean.allocationSize(value.`tilt`) +
      FfiConverterOptionalUShort.allocationSize(value.`noMotionMin`) +
      FfiConverterOptionalUShort.allocationSize(value.`checkInMin`) +
      FfiConverterUShort.allocationSize(value.`preAlertS`) +
      FfiConverterBoolean.allocationSize(value.`locked`)
  )

  override fun write(value: FfiSafetyPolicy, buf: ByteBuffer) {
      FfiConverterBoolean.write(value.`manDown`, buf)
      FfiConverterBoolean.write(value.`tilt`, buf)
      FfiConverterOptionalUShort.write(value.`noMotionMin`, buf)
      FfiConverterOptionalUShort.write(value.`checkInMin`, buf)
      FfiConverterUShort.write(value.`preAlertS`, buf)
      FfiConverterBoolean.write(value.`locked`, buf)
  }
}
