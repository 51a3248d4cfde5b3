/*
 * Converts a group's location settings to and from a byte buffer: group id bytes, group name,
 * location mode, locked flag, optional setter name and locate-on-request flag. Each field is
 * handled by its own converter in this fixed order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiGroupLocation: FfiConverterRustBuffer<FfiGroupLocation> {
  override fun read(buf: ByteBuffer): FfiGroupLocation {
    return FfiGroupLocation(
      FfiConverterByteArray.read(buf),
      FfiConverterString.read(buf),
      FfiConverterTypeFfiLocationMode.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterBoolean.read(buf),
    )
  }

  override fun allocationSize(value: FfiGroupLocation) = (
      FfiConverterByteArray.allocationSize(value.`group`) +
      FfiConverterString.allocationSize(value.`groupName`) +
      FfiConverterTypeFfiLocationMode.allocationSize(value.`mode`) +
      FfiConverterBoolean.allocationSize(value.`locked`) +
      FfiConverterOptionalString.allocationSize(value.`setBy`) +
      FfiConverterBoolean.allocationSize(value.`locateOnRequest`)
  )

  override fun write(value: FfiGroupLocation, buf: ByteBuffer) {
      FfiConverterByteArray.write(value.`group`, buf)
      FfiConverterString.write(value.`groupName`, buf)
      FfiConverterTypeFfiLocationMode.write(value.`mode`, buf)
      FfiConverterBoolean.write(value.`locked`, buf)
      // The optional setter name takes a different number of bytes depending on whether it is
      // present, so the final flag's offset depends on it. The order here must match read and
      // allocationSize.
      FfiConverterOptionalString.write(value.`setBy`, buf)
      FfiConverterBoolean.write(value.`locateOnRequest`, buf)
  }
}
