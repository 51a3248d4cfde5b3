/*
 * Converts an FfiMember to and from a byte buffer by delegating each of its eight fields to a
 * converter. These include FfiConverterTypeFfiRole for role and an optional FfiMemberStatus
 * converter for status. The three methods keep one field order, which is the wire layout. Because
 * read builds FfiMember positionally, the constructor parameters must follow that order too.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiMember: FfiConverterRustBuffer<FfiMember> {
    override fun read(buf: ByteBuffer): FfiMember {
        return FfiMember(
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeFfiRole.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeFfiMemberStatus.read(buf),
        )
    }

    /**
     * device, name and the optional fields vary in size, so the total is computed for each member.
     */
    override fun allocationSize(value: FfiMember) = (
            FfiConverterByteArray.allocationSize(value.`device`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterTypeFfiRole.allocationSize(value.`role`) +
            FfiConverterUByte.allocationSize(value.`caps`) +
            FfiConverterOptionalULong.allocationSize(value.`lastSeenMs`) +
            FfiConverterBoolean.allocationSize(value.`isSelf`) +
            FfiConverterBoolean.allocationSize(value.`isAdminOnly`) +
            FfiConverterOptionalTypeFfiMemberStatus.allocationSize(value.`status`)
    )

    override fun write(value: FfiMember, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`device`, buf)
            FfiConverterString.write(value.`name`, buf)
            FfiConverterTypeFfiRole.write(value.`role`, buf)
            FfiConverterUByte.write(value.`caps`, buf)
            FfiConverterOptionalULong.write(value.`lastSeenMs`, buf)
            // The two booleans sit next to each other, so swapping isSelf and isAdminOnly here
            // would still read back without error but would exchange their values.
            FfiConverterBoolean.write(value.`isSelf`, buf)
            FfiConverterBoolean.write(value.`isAdminOnly`, buf)
            FfiConverterOptionalTypeFfiMemberStatus.write(value.`status`, buf)
    }
}
