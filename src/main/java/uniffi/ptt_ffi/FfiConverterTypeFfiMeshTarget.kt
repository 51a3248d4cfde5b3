/*
 * Converts the FfiMeshTarget variants to and from a byte buffer as a 4-byte Int tag followed by
 * the variant's data. Tags 1, 2 and 3 stand for All, AllExcept and One, and the last two carry a
 * ULong neighbour.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiMeshTarget : FfiConverterRustBuffer<FfiMeshTarget>{
    override fun read(buf: ByteBuffer): FfiMeshTarget {
        // Any other tag, for example 0 or 4, throws instead of guessing a variant.
        return when(buf.getInt()) {
            1 -> FfiMeshTarget.All
            2 -> FfiMeshTarget.AllExcept(FfiConverterULong.read(buf))
            3 -> FfiMeshTarget.One(FfiConverterULong.read(buf))
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * For example, All needs only the 4-byte tag, while AllExcept and One add the ULong
     * converter's size for neighbour.
     */
    override fun allocationSize(value: FfiMeshTarget): ULong {
        return when(value) {
            is FfiMeshTarget.All -> 4UL
            is FfiMeshTarget.AllExcept -> 4UL +
                FfiConverterULong.allocationSize(value.`neighbour`)
            is FfiMeshTarget.One -> 4UL +
                FfiConverterULong.allocationSize(value.`neighbour`)
        }
    }

    override fun write(value: FfiMeshTarget, buf: ByteBuffer) {
        when(value) {
            is FfiMeshTarget.All -> {
                buf.putInt(1)
                Unit
            }
            is FfiMeshTarget.AllExcept -> {
                buf.putInt(2)
                FfiConverterULong.write(value.`neighbour`, buf)
                Unit
            }
            is FfiMeshTarget.One -> {
                buf.putInt(3)
                FfiConverterULong.write(value.`neighbour`, buf)
                Unit
            }
        }
    }
}
