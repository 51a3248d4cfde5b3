/*
 * Converts an enrollment record to and from a byte buffer by handing each field to its own
 * converter: relay URL, then optional organisation name, then pending flag. The read,
 * allocationSize and write methods must all keep that same field order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiEnrollment: FfiConverterRustBuffer<FfiEnrollment> {
  override fun read(buf: ByteBuffer): FfiEnrollment {
    return FfiEnrollment(
      FfiConverterString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterBoolean.read(buf),
    )
  }

  override fun allocationSize(value: FfiEnrollment) = (
      FfiConverterString.allocationSize(value.`relayUrl`) +
      FfiConverterOptionalString.allocationSize(value.`orgName`) +
      FfiConverterBoolean.allocationSize(value.`pending`)
  )

  override fun write(value: FfiEnrollment, buf: ByteBuffer) {
      FfiConverterString.write(value.`relayUrl`, buf)
      FfiConverterOptionalString.write(value.`orgName`, buf)
      FfiConverterBoolean.write(value.`pending`, buf)
  }
}
