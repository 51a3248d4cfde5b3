/*
 * Converts FfiWarning values to and from the byte layout used in Rust buffers: a 4-byte variant
 * tag numbered 1 to 6, followed by that variant's fields in declaration order. allocationSize
 * reports how many bytes write will need, so the caller can size the buffer before writing. read,
 * allocationSize and write must agree on tags and field order, or every later field in the buffer
 * is decoded from the wrong offset.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiWarning: FfiConverterRustBuffer<FfiWarning> {
    override fun read(buf: ByteBuffer): FfiWarning {
        // The tag is consumed first and selects the variant. For example, tag 6 then reads the
        // group bytes, the sender bytes, the Long skew and the UInt count, in exactly the order
        // write uses for ClockSkew.
        return when(buf.getInt()) {
            1 -> FfiWarning.Dropped(
                FfiConverterString.read(buf),
                FfiConverterUInt.read(buf),
                )
            // ClockUntrusted carries no fields, so only its tag is read and nothing more is taken
            // from the buffer.
            2 -> FfiWarning.ClockUntrusted
            3 -> FfiWarning.RelayError(
                FfiConverterString.read(buf),
                )
            4 -> FfiWarning.KeyUpdateNoEntry(
                FfiConverterByteArray.read(buf),
                )
            5 -> FfiWarning.TableFull(
                FfiConverterString.read(buf),
                )
            6 -> FfiWarning.ClockSkew(
                FfiConverterByteArray.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterLong.read(buf),
                FfiConverterUInt.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each branch adds the fixed 4-byte tag to the sizes reported by the field converters, so a
     * ClockUntrusted warning always needs exactly 4 bytes.
     */
    override fun allocationSize(value: FfiWarning) = when(value) {
        is FfiWarning.Dropped -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.reason)
            + FfiConverterUInt.allocationSize(value.count)
        )
        is FfiWarning.ClockUntrusted -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
        )
        is FfiWarning.RelayError -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.code)
        )
        is FfiWarning.KeyUpdateNoEntry -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterByteArray.allocationSize(value.group)
        )
        is FfiWarning.TableFull -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.what)
        )
        is FfiWarning.ClockSkew -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterByteArray.allocationSize(value.group)
            + FfiConverterByteArray.allocationSize(value.sender)
            + FfiConverterLong.allocationSize(value.skewMs)
            + FfiConverterUInt.allocationSize(value.count)
        )
    }

    /**
     * Writes the tag and then the fields in the order read expects; the buffer must already have
     * room for allocationSize(value) bytes.
     */
    override fun write(value: FfiWarning, buf: ByteBuffer) {
        when(value) {
            is FfiWarning.Dropped -> {
                buf.putInt(1)
                FfiConverterString.write(value.reason, buf)
                FfiConverterUInt.write(value.count, buf)
            }
            is FfiWarning.ClockUntrusted -> {
                buf.putInt(2)
                // Unit only gives this fieldless branch a value; nothing follows the tag.
                Unit
            }
            is FfiWarning.RelayError -> {
                buf.putInt(3)
                FfiConverterString.write(value.code, buf)
            }
            is FfiWarning.KeyUpdateNoEntry -> {
                buf.putInt(4)
                FfiConverterByteArray.write(value.group, buf)
            }
            is FfiWarning.TableFull -> {
                buf.putInt(5)
                FfiConverterString.write(value.what, buf)
            }
            is FfiWarning.ClockSkew -> {
                // ClockSkew's four fields follow tag 6 in the same sequence that read consumes
                // them and allocationSize sums them.
                buf.putInt(6)
                FfiConverterByteArray.write(value.group, buf)
                FfiConverterByteArray.write(value.sender, buf)
                FfiConverterLong.write(value.skewMs, buf)
                FfiConverterUInt.write(value.count, buf)
            }
        }
    }
}
