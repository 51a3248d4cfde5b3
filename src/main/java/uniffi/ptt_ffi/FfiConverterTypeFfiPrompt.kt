/*
 * Encodes each FfiPrompt variant as a 4-byte Int tag followed by that variant's own fields, and
 * decodes it back. write assigns tags 1 through 9 and read switches on the same numbers.
 * allocationSize counts the tag plus the field sizes, so all three must change together when a
 * variant is added, removed or renumbered. The fields inside a variant sit back to back with no
 * separators, so read must take them in the order write put them.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiPrompt : FfiConverterRustBuffer<FfiPrompt>{
    /**
     * Reads the tag first, then only the fields that variant carries; a variant with no fields,
     * such as Online with tag 2, uses just the 4 tag bytes.
     */
    override fun read(buf: ByteBuffer): FfiPrompt {
        return when(buf.getInt()) {
            1 -> FfiPrompt.GroupName(
                FfiConverterString.read(buf),
                )
            2 -> FfiPrompt.Online
            3 -> FfiPrompt.MeshMode(
                FfiConverterUShort.read(buf),
                )
            // Status reads five values in a row: group, online, nearby, an optional battery and
            // unread; swapping any two would misread every byte after them.
            4 -> FfiPrompt.Status(
                FfiConverterString.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterUShort.read(buf),
                FfiConverterOptionalUByte.read(buf),
                FfiConverterUInt.read(buf),
                )
            5 -> FfiPrompt.SosSent
            6 -> FfiPrompt.LowBattery
            7 -> FfiPrompt.EmergencyFrom(
                FfiConverterString.read(buf),
                )
            8 -> FfiPrompt.RollCall(
                FfiConverterString.read(buf),
                )
            // Tag 9 is the last valid value; any other Int, including 0 or a negative number,
            // reaches the else branch and throws a RuntimeException instead of giving a default
            // prompt.
            9 -> FfiPrompt.CheckedIn
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * For example, MeshMode totals 4 plus the size of its nearby UShort, while a tag-only variant
     * like Online totals exactly 4. This when has no else branch, so a new variant must be given
     * its own size here before the code compiles.
     */
    override fun allocationSize(value: FfiPrompt) = when(value) {
        is FfiPrompt.GroupName -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.`name`)
        )
        is FfiPrompt.Online -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
        )
        is FfiPrompt.MeshMode -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterUShort.allocationSize(value.`nearby`)
        )
        is FfiPrompt.Status -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.`group`)
            + FfiConverterBoolean.allocationSize(value.`online`)
            + FfiConverterUShort.allocationSize(value.`nearby`)
            + FfiConverterOptionalUByte.allocationSize(value.`battery`)
            + FfiConverterUInt.allocationSize(value.`unread`)
        )
        is FfiPrompt.SosSent -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
        )
        is FfiPrompt.LowBattery -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
        )
        is FfiPrompt.EmergencyFrom -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.`name`)
        )
        is FfiPrompt.RollCall -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.`name`)
        )
        is FfiPrompt.CheckedIn -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
        )
    }

    /**
     * Puts the tag before the fields so read can choose the variant before it touches any field
     * bytes; the numbers used here must stay the same ones read matches on.
     */
    override fun write(value: FfiPrompt, buf: ByteBuffer) {
        when(value) {
            is FfiPrompt.GroupName -> {
                buf.putInt(1)
                FfiConverterString.write(value.`name`, buf)
                Unit
            }
            is FfiPrompt.Online -> {
                buf.putInt(2)
                Unit
            }
            is FfiPrompt.MeshMode -> {
                buf.putInt(3)
                FfiConverterUShort.write(value.`nearby`, buf)
                Unit
            }
            is FfiPrompt.Status -> {
                // Status writes group, online, nearby, battery and unread in exactly the order
                // read expects them.
                buf.putInt(4)
                FfiConverterString.write(value.`group`, buf)
                FfiConverterBoolean.write(value.`online`, buf)
                FfiConverterUShort.write(value.`nearby`, buf)
                FfiConverterOptionalUByte.write(value.`battery`, buf)
                FfiConverterUInt.write(value.`unread`, buf)
                Unit
            }
            is FfiPrompt.SosSent -> {
                buf.putInt(5)
                Unit
            }
            is FfiPrompt.LowBattery -> {
                buf.putInt(6)
                Unit
            }
            is FfiPrompt.EmergencyFrom -> {
                buf.putInt(7)
                FfiConverterString.write(value.`name`, buf)
                Unit
            }
            is FfiPrompt.RollCall -> {
                buf.putInt(8)
                FfiConverterString.write(value.`name`, buf)
                Unit
            }
            is FfiPrompt.CheckedIn -> {
                buf.putInt(9)
                Unit
            }
        }.let { /* this makes the `when` an expression which is required for exhaustiveness */ }
    }
}
