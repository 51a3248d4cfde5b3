/*
 * Converts an FfiLocationStatus to and from a byte buffer by combining boolean, unsigned, sequence
 * and optional converters. This includes the nested FfiLocationSchedule converter through its
 * optional wrapper. read, allocationSize and write share one field order, so a field that is added
 * or moved must be changed in all three.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiLocationStatus: FfiConverterRustBuffer<FfiLocationStatus> {
    override fun read(buf: ByteBuffer): FfiLocationStatus {
        return FfiLocationStatus(
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceTypeFfiGroupLocation.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterOptionalTypeFfiLocationSchedule.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * The group and string sequences and the optional schedule and text vary in size, so the total
     * is recomputed for each value.
     */
    override fun allocationSize(value: FfiLocationStatus) = (
            FfiConverterBoolean.allocationSize(value.`sharing`) +
            FfiConverterSequenceTypeFfiGroupLocation.allocationSize(value.`groups`) +
            FfiConverterSequenceString.allocationSize(value.`sharedWith`) +
            FfiConverterOptionalTypeFfiLocationSchedule.allocationSize(value.`schedule`) +
            FfiConverterOptionalString.allocationSize(value.`scheduleText`) +
            FfiConverterBoolean.allocationSize(value.`windowOpen`) +
            FfiConverterUInt.allocationSize(value.`offlineTrailPoints`)
    )

    override fun write(value: FfiLocationStatus, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.`sharing`, buf)
            FfiConverterSequenceTypeFfiGroupLocation.write(value.`groups`, buf)
            FfiConverterSequenceString.write(value.`sharedWith`, buf)
            FfiConverterOptionalTypeFfiLocationSchedule.write(value.`schedule`, buf)
            FfiConverterOptionalString.write(value.`scheduleText`, buf)
            FfiConverterBoolean.write(value.`windowOpen`, buf)
            // offlineTrailPoints comes last, so read reaches it only after every variable-length
            // field before it has been consumed in this same order.
            FfiConverterUInt.write(value.`offlineTrailPoints`, buf)
    }
}
