/*
 * Converts an FfiMemberStatus, made of a UByte code, a string label and a UInt timestamp, to and
 * from a byte buffer. read, allocationSize and write keep that same field order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiMemberStatus: FfiConverterRustBuffer<FfiMemberStatus> {
    /**
     * Fields are passed positionally to FfiMemberStatus, in the order write emits them.
     */
    override fun read(buf: ByteBuffer): FfiMemberStatus {
        return FfiMemberStatus(
            FfiConverterUByte.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: FfiMemberStatus) = (
            FfiConverterUByte.allocationSize(value.`code`) +
            FfiConverterString.allocationSize(value.`label`) +
            FfiConverterUInt.allocationSize(value.`timestamp`)
    )

    override fun write(value: FfiMemberStatus, buf: ByteBuffer) {
            FfiConverterUByte.write(value.`code`, buf)
            FfiConverterString.write(value.`label`, buf)
            FfiConverterUInt.write(value.`timestamp`, buf)
    }
}
