/*
 * Converts an FfiRollCallEntry to and from a ByteBuffer as device bytes, then name, then an
 * optional UInt timestamp, in that order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiRollCallEntry: FfiConverterRustBuffer<FfiRollCallEntry> {
    override fun read(buf: ByteBuffer): FfiRollCallEntry {
        return FfiRollCallEntry(
            device = FfiConverterByteArray.read(buf),
            name = FfiConverterString.read(buf),
            timestamp = FfiConverterOptionalUInt.read(buf),
        )
    }

    override fun allocationSize(value: FfiRollCallEntry) = (
            FfiConverterByteArray.allocationSize(value.device) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterOptionalUInt.allocationSize(value.timestamp)
    )

    /**
     * The timestamp may be null, but it still passes through FfiConverterOptionalUInt, so write,
     * read and allocationSize stay aligned on the same three values.
     */
    override fun write(value: FfiRollCallEntry, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.device, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterOptionalUInt.write(value.timestamp, buf)
    }
}
