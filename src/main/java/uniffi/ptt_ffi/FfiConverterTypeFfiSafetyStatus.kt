/*
 * Serializes FfiSafetyStatus as eight fields in a fixed order. Nested values are handed to their
 * own converters: the policy and phase converters shown here, plus the optional converters for
 * setBy, userChoice and nextCheckInMs. The fields carry no tags, so read, write and allocationSize
 * must keep the same sequence.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiSafetyStatus : FfiConverterRustBuffer<FfiSafetyStatus> {
  override fun read(buf: ByteBuffer): FfiSafetyStatus {
      // The bytes are consumed in write's order and passed to the constructor by position, so the
      // order must match the constructor parameters too. Note that locked comes after the nested
      // policy, not next to it.
      return FfiSafetyStatus(
          FfiConverterBoolean.read(buf),
          FfiConverterBoolean.read(buf),
          FfiConverterTypeFfiSafetyPolicy.read(buf),
          FfiConverterBoolean.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterOptionalTypeFfiSafetyPolicy.read(buf),
          FfiConverterTypeFfiSafetyPhase.read(buf),
          FfiConverterOptionalULong.read(buf),
      )
  }

  /**
   * The size is the sum of the same eight field sizes, so any field added to write must also be
   * added here.
   */
  override fun allocationSize(value: FfiSafetyStatus) = (
      FfiConverterBoolean.allocationSize(value.`armed`) +
      FfiConverterBoolean.allocationSize(value.`needsSensor`) +
      FfiConverterTypeFfiSafetyPolicy.allocationSize(value.`policy`) +
      FfiConverterBoolean.allocationSize(value.`locked`) +
      FfiConverterOptionalString.allocationSize(value.`setBy`) +
      FfiConverterOptionalTypeFfiSafetyPolicy.allocationSize(value.`userChoice`) +
      FfiConverterTypeFfiSafetyPhase.allocationSize(value.`phase`) +
      FfiConverterOptionalULong.allocationSize(value.`nextCheckInMs`)
  )

  override fun write(value: FfiSafetyStatus, buf: ByteBuffer) {
      FfiConverterBoolean.write(value.`armed`, buf)
      FfiConverterBoolean.write(value.`needsSensor`, buf)
      FfiConverterTypeFfiSafetyPolicy.write(value.`policy`, buf)
      FfiConverterBoolean.write(value.`locked`, buf)
      FfiConverterOptionalString.write(value.`setBy`, buf)
      FfiConverterOptionalTypeFfiSafetyPolicy.write(value.`userChoice`, buf)
      FfiConverterTypeFfiSafetyPhase.write(value.`phase`, buf)
      FfiConverterOptionalULong.write(value.`nextCheckInMs`, buf)
  }
}
