/*
 * Converts an FfiLocationSchedule, a byte array followed by three strings, to and from a byte
 * buffer. The three methods must keep the field order days, from, to, tz in step, because read
 * takes fields back in the sequence that write put them.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiLocationSchedule: FfiConverterRustBuffer<FfiLocationSchedule> {
    override fun read(buf: ByteBuffer): FfiLocationSchedule {
        return FfiLocationSchedule(
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The size depends on the actual contents of days and the three strings.
     */
    override fun allocationSize(value: FfiLocationSchedule) = (
            FfiConverterByteArray.allocationSize(value.`days`) +
            FfiConverterString.allocationSize(value.`from`) +
            FfiConverterString.allocationSize(value.`to`) +
            FfiConverterString.allocationSize(value.`tz`)
    )

    override fun write(value: FfiLocationSchedule, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`days`, buf)
            FfiConverterString.write(value.`from`, buf)
            FfiConverterString.write(value.`to`, buf)
            FfiConverterString.write(value.`tz`, buf)
    }
}
