/*
 * Serializes FfiSosDelivery as four unsigned ints followed by one boolean, with no tags. The field
 * order copies, internetCopies, meshCopies, meshPeers, lastCopyUnsent must therefore match across
 * read, write and allocationSize.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiSosDelivery : FfiConverterRustBuffer<FfiSosDelivery> {
  override fun read(buf: ByteBuffer): FfiSosDelivery {
      // All four counts share one type and are passed by position. A swapped pair would still
      // decode without error, but the values would land in the wrong fields.
      return FfiSosDelivery(
          FfiConverterUInt.read(buf),
          FfiConverterUInt.read(buf),
          FfiConverterUInt.read(buf),
          FfiConverterUInt.read(buf),
          FfiConverterBoolean.read(buf),
      )
  }

  override fun allocationSize(value: FfiSosDelivery) = (
      FfiConverterUInt.allocationSize(value.`copies`) +
      FfiConverterUInt.allocationSize(value.`internetCopies`) +
      FfiConverterUInt.allocationSize(value.`meshCopies`) +
      FfiConverterUInt.allocationSize(value.`meshPeers`) +
      FfiConverterBoolean.allocationSize(value.`lastCopyUnsent`)
  )

  override fun write(value: FfiSosDelivery, buf: ByteBuffer) {
      FfiConverterUInt.write(value.`copies`, buf)
      FfiConverterUInt.write(value.`internetCopies`, buf)
      FfiConverterUInt.write(value.`meshCopies`, buf)
      FfiConverterUInt.write(value.`meshPeers`, buf)
      FfiConverterBoolean.write(value.`lastCopyUnsent`, buf)
  }
}
