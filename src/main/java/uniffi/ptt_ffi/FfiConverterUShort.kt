/*
 * Maps UShort to a signed Short across the boundary, always using two buffer bytes for each read
 * and write.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterUShort: FfiConverter<UShort, Short> {

    override fun allocationSize(value: UShort): ULong = 2UL

    /**
     * Only the bits are reinterpreted, so Short -1 lifts to 65535 and lowering 65535 gives -1
     * again.
     */
    override fun lift(value: Short): UShort = value.toUShort()

    override fun read(buf: ByteBuffer): UShort = lift(buf.getShort())

    override fun lower(value: UShort): Short = value.toShort()

    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}
