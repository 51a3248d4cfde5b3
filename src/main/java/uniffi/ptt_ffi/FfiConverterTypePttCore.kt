/*
 * Passes PttCore objects across the boundary as native pointers. lower and lift map between object
 * and handle, while read and write carry that handle as an 8-byte long, hence the fixed
 * allocationSize.
 */
package uniffi.ptt_ffi

import com.sun.jna.Pointer
import java.nio.ByteBuffer

object FfiConverterTypePttCore: FfiConverter<PttCore, Pointer> {
    override fun lower(value: PttCore): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): PttCore {
        return PttCore(value)
    }

    override fun read(buf: ByteBuffer): PttCore {
        // Pointers are always read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: PttCore) = 8UL

    override fun write(value: PttCore, buf: ByteBuffer) {
        // Pointers are always written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
