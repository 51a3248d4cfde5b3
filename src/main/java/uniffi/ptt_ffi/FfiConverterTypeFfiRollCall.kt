/*
 * Converts an FfiRollCall to and from a ByteBuffer: rcId, then startedMs, then the answered and
 * missing entry lists, each list handed to FfiConverterSequenceTypeFfiRollCallEntry. Both lists
 * use the same converter and type, so only their position tells answered from missing; swapping
 * them in read or write would quietly exchange the two groups.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiRollCall: FfiConverterRustBuffer<FfiRollCall> {
    override fun read(buf: ByteBuffer): FfiRollCall {
        return FfiRollCall(
            rcId = FfiConverterUInt.read(buf),
            startedMs = FfiConverterULong.read(buf),
            answered = FfiConverterSequenceTypeFfiRollCallEntry.read(buf),
            missing = FfiConverterSequenceTypeFfiRollCallEntry.read(buf),
        )
    }

    override fun allocationSize(value: FfiRollCall) = (
            FfiConverterUInt.allocationSize(value.rcId) +
            FfiConverterULong.allocationSize(value.startedMs) +
            FfiConverterSequenceTypeFfiRollCallEntry.allocationSize(value.answered) +
            FfiConverterSequenceTypeFfiRollCallEntry.allocationSize(value.missing)
    )

    override fun write(value: FfiRollCall, buf: ByteBuffer) {
        FfiConverterUInt.write(value.rcId, buf)
        FfiConverterULong.write(value.startedMs, buf)
        FfiConverterSequenceTypeFfiRollCallEntry.write(value.answered, buf)
        FfiConverterSequenceTypeFfiRollCallEntry.write(value.missing, buf)
    }
}
