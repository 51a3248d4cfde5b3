/*
 * Converts an FfiPendingRollCall to and from a ByteBuffer by running one field converter per field
 * in a fixed order: rcId, from, fromName, receivedMs, answered. The buffer carries no field names
 * or tags, so read, write and allocationSize must keep the same fields in the same order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiPendingRollCall: FfiConverterRustBuffer<FfiPendingRollCall> {
    override fun read(buf: ByteBuffer): FfiPendingRollCall {
        return FfiPendingRollCall(
            rcId = FfiConverterUInt.read(buf),
            from = FfiConverterByteArray.read(buf),
            fromName = FfiConverterString.read(buf),
            receivedMs = FfiConverterULong.read(buf),
            answered = FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Adds up the size of each field so the total matches exactly the bytes that write puts into
     * the buffer.
     */
    override fun allocationSize(value: FfiPendingRollCall) = (
            FfiConverterUInt.allocationSize(value.rcId) +
            FfiConverterByteArray.allocationSize(value.from) +
            FfiConverterString.allocationSize(value.fromName) +
            FfiConverterULong.allocationSize(value.receivedMs) +
            FfiConverterBoolean.allocationSize(value.answered)
    )

    override fun write(value: FfiPendingRollCall, buf: ByteBuffer) {
        FfiConverterUInt.write(value.rcId, buf)
        FfiConverterByteArray.write(value.from, buf)
        FfiConverterString.write(value.fromName, buf)
        FfiConverterULong.write(value.receivedMs, buf)
        FfiConverterBoolean.write(value.answered, buf)
    }
}
