/*
 * Serializes the FfiOutput sealed type as a four-byte tag (1 Mesh, 2 Relay, 3 RelayDatagram) and
 * then that variant's fields. Mesh carries a link number, a mesh target and bytes; Relay carries
 * only bytes; RelayDatagram carries host, port and bytes. read, write and allocationSize each walk
 * the fields in the same order, and the size total lets a caller allocate the buffer before write.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiOutput : FfiConverterRustBuffer<FfiOutput>{
    override fun read(buf: ByteBuffer): FfiOutput {
        // Any tag other than 1, 2 or 3 throws without reading further, so the buffer position past
        // the tag is left unused.
        return when(buf.getInt()) {
            1 -> FfiOutput.Mesh(
                FfiConverterUInt.read(buf),
                FfiConverterTypeFfiMeshTarget.read(buf),
                FfiConverterByteArray.read(buf),
                )
            2 -> FfiOutput.Relay(
                FfiConverterByteArray.read(buf),
                )
            // host, then port as an unsigned short, then the payload bytes, matching write below.
            3 -> FfiOutput.RelayDatagram(
                FfiConverterString.read(buf),
                FfiConverterUShort.read(buf),
                FfiConverterByteArray.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * For Relay, the total is 4 for the tag plus whatever FfiConverterByteArray reports for the
     * payload; the other branches add each field the same way.
     */
    override fun allocationSize(value: FfiOutput): ULong = when(value) {
        is FfiOutput.Mesh -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterUInt.allocationSize(value.link)
            + FfiConverterTypeFfiMeshTarget.allocationSize(value.target)
            + FfiConverterByteArray.allocationSize(value.bytes)
        )
        is FfiOutput.Relay -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterByteArray.allocationSize(value.bytes)
        )
        is FfiOutput.RelayDatagram -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.host)
            + FfiConverterUShort.allocationSize(value.port)
            + FfiConverterByteArray.allocationSize(value.bytes)
        )
    }

    /**
     * The numbers written here are the tags read() dispatches on; changing one without the other
     * breaks decoding.
     */
    override fun write(value: FfiOutput, buf: ByteBuffer) {
        when(value) {
            is FfiOutput.Mesh -> {
                buf.putInt(1)
                FfiConverterUInt.write(value.link, buf)
                FfiConverterTypeFfiMeshTarget.write(value.target, buf)
                FfiConverterByteArray.write(value.bytes, buf)
                Unit
            }
            is FfiOutput.Relay -> {
                buf.putInt(2)
                FfiConverterByteArray.write(value.bytes, buf)
                Unit
            }
            is FfiOutput.RelayDatagram -> {
                // RelayDatagram writes host before port; reversing them would make read() parse
                // the port bytes as the start of a string.
                buf.putInt(3)
                FfiConverterString.write(value.host, buf)
                FfiConverterUShort.write(value.port, buf)
                FfiConverterByteArray.write(value.bytes, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
