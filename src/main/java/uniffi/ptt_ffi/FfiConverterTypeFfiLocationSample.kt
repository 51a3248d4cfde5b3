/*
 * Converts an FfiLocationSample to and from a byte buffer by handing each field to its own
 * converter. read, allocationSize and write visit the same six fields in the same order. That
 * shared order is the whole wire layout, so reordering one method alone shifts every later field.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiLocationSample: FfiConverterRustBuffer<FfiLocationSample> {
    override fun read(buf: ByteBuffer): FfiLocationSample {
        return FfiLocationSample(
            FfiConverterInt.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterOptionalUShort.read(buf),
            FfiConverterOptionalUShort.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * Gives the exact byte count that write will produce, so a caller can size the buffer before
     * writing.
     */
    override fun allocationSize(value: FfiLocationSample) = (
            FfiConverterInt.allocationSize(value.`latE7`) +
            FfiConverterInt.allocationSize(value.`lonE7`) +
            FfiConverterUShort.allocationSize(value.`accM`) +
            FfiConverterOptionalUShort.allocationSize(value.`speedCms`) +
            FfiConverterOptionalUShort.allocationSize(value.`headingDeg`) +
            FfiConverterULong.allocationSize(value.`timeMs`)
    )

    override fun write(value: FfiLocationSample, buf: ByteBuffer) {
            FfiConverterInt.write(value.`latE7`, buf)
            FfiConverterInt.write(value.`lonE7`, buf)
            FfiConverterUShort.write(value.`accM`, buf)
            FfiConverterOptionalUShort.write(value.`speedCms`, buf)
            FfiConverterOptionalUShort.write(value.`headingDeg`, buf)
            FfiConverterULong.write(value.`timeMs`, buf)
    }
}
