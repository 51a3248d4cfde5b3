/*
 * Encodes and decodes the three-case FfiSafetyPhase as a 4-byte variant tag followed by the fields
 * of that case. The tag numbers 1, 2 and 3 are written out by hand, not taken from declaration
 * order. So read, write and allocationSize must agree on each tag and on the field order within
 * it, and adding a case means changing all three.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiSafetyPhase : FfiConverterRustBuffer<FfiSafetyPhase> {
    override fun read(buf: ByteBuffer): FfiSafetyPhase {
        // The tag is read first and decides which fields follow. Any other value, such as 0 or 4,
        // ends in a RuntimeException instead of a default phase.
        return when(buf.getInt()) {
            1 -> FfiSafetyPhase.Idle
            2 -> FfiSafetyPhase.CheckInDue(
                FfiConverterULong.read(buf),
                )
            // The fields are read in the order write puts them, reason first and then deadlineMs.
            // Swapping either side would misread the bytes without raising an error.
            3 -> FfiSafetyPhase.PreAlert(
                FfiConverterTypeFfiSafetyReason.read(buf),
                FfiConverterULong.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * The size is 4 bytes for the tag plus each field's own size. For example, Idle takes exactly
     * 4 bytes, while the other cases add whatever their field converters report.
     */
    override fun allocationSize(value: FfiSafetyPhase) = when(value) {
        is FfiSafetyPhase.Idle -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is FfiSafetyPhase.CheckInDue -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterULong.allocationSize(value.`deadlineMs`)
            )
        }
        is FfiSafetyPhase.PreAlert -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterTypeFfiSafetyReason.allocationSize(value.`reason`)
                + FfiConverterULong.allocationSize(value.`deadlineMs`)
            )
        }
    }

    /**
     * Each branch writes the same tag number that read maps back to that case, before writing the
     * fields.
     */
    override fun write(value: FfiSafetyPhase, buf: ByteBuffer) {
        when(value) {
            is FfiSafetyPhase.Idle -> {
                buf.putInt(1)
                Unit
            }
            is FfiSafetyPhase.CheckInDue -> {
                buf.putInt(2)
                FfiConverterULong.write(value.`deadlineMs`, buf)
                Unit
            }
            is FfiSafetyPhase.PreAlert -> {
                buf.putInt(3)
                FfiConverterTypeFfiSafetyReason.write(value.`reason`, buf)
                FfiConverterULong.write(value.`deadlineMs`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
