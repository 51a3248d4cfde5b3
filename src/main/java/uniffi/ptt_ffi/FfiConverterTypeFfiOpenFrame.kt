/*
 * Encodes FfiOpenFrame as its byte array followed by an optional unsigned long, with no tag, so
 * the two converters must run in this order everywhere.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiOpenFrame: FfiConverterRustBuffer<FfiOpenFrame> {
    override fun read(buf: ByteBuffer): FfiOpenFrame {
        // bytes comes first and exceptLink second, mirroring write.
        return FfiOpenFrame(
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalULong.read(buf),
        )
    }

    override fun allocationSize(value: FfiOpenFrame) = (
            FfiConverterByteArray.allocationSize(value.`bytes`)
            + FfiConverterOptionalULong.allocationSize(value.`exceptLink`)
    )

    override fun write(value: FfiOpenFrame, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`bytes`, buf)
        FfiConverterOptionalULong.write(value.`exceptLink`, buf)
    }
}
