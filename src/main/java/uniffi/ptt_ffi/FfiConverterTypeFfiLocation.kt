/*
 * Converts a location fix to and from a byte buffer as two signed ints, latE7 and lonE7, followed
 * by the unsigned short accM. The read, allocationSize and write methods always use that order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiLocation: FfiConverterRustBuffer<FfiLocation> {
  override fun read(buf: ByteBuffer): FfiLocation {
    return FfiLocation(
      FfiConverterInt.read(buf),
      FfiConverterInt.read(buf),
      FfiConverterUShort.read(buf),
    )
  }

  override fun allocationSize(value: FfiLocation) = (
      FfiConverterInt.allocationSize(value.`latE7`) +
      FfiConverterInt.allocationSize(value.`lonE7`) +
      FfiConverterUShort.allocationSize(value.`accM`)
  )

  override fun write(value: FfiLocation, buf: ByteBuffer) {
      FfiConverterInt.write(value.`latE7`, buf)
      FfiConverterInt.write(value.`lonE7`, buf)
      FfiConverterUShort.write(value.`accM`, buf)
  }
}
