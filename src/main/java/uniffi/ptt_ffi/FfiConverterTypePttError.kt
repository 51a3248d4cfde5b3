/*
 * Converts PttException values to and from a Rust buffer using a 4-byte tag numbered 1 to 10, one
 * per error case. read takes the tag and then a string holding that case's message. write emits
 * the tag alone, and allocationSize reports just those 4 bytes.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterTypePttError : FfiConverterRustBuffer<PttException> {
    override fun read(buf: ByteBuffer): PttException {
        // Any tag outside 1 to 10 throws RuntimeException instead of falling back to a default
        // case, so an unrecognised error is never passed on as a known one.
        return when(buf.getInt()) {
        1 -> PttException.UnknownGroup(
            FfiConverterString.read(buf),
            )
        2 -> PttException.NotAdmin(
            FfiConverterString.read(buf),
            )
        3 -> PttException.InvalidInvite(
            FfiConverterString.read(buf),
            )
        4 -> PttException.BadSignature(
            FfiConverterString.read(buf),
            )
        5 -> PttException.TooManyGroups(
            FfiConverterString.read(buf),
            )
        6 -> PttException.TextTooLong(
            FfiConverterString.read(buf),
            )
        7 -> PttException.UnknownPeer(
            FfiConverterString.read(buf),
            )
        8 -> PttException.State(
            FfiConverterString.read(buf),
            )
        9 -> PttException.Crypto(
            FfiConverterString.read(buf),
            )
        10 -> PttException.BadArgument(
            FfiConverterString.read(buf),
            )
        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * The size is the same 4 bytes for every case because write puts no fields after the tag.
     */
    override fun allocationSize(value: PttException): ULong {
        return 4UL
    }

    override fun write(value: PttException, buf: ByteBuffer) {
        // The when must cover every PttException subclass. The tags written here must match the
        // numbers read expects; for instance, State is 8 and Crypto is 9.
        when(value) {
            is PttException.UnknownGroup -> {
                buf.putInt(1)
                Unit
            }
            is PttException.NotAdmin -> {
                buf.putInt(2)
                Unit
            }
            is PttException.InvalidInvite -> {
                buf.putInt(3)
                Unit
            }
            is PttException.BadSignature -> {
                buf.putInt(4)
                Unit
            }
            is PttException.TooManyGroups -> {
                buf.putInt(5)
                Unit
            }
            is PttException.TextTooLong -> {
                buf.putInt(6)
                Unit
            }
            is PttException.UnknownPeer -> {
                buf.putInt(7)
                Unit
            }
            is PttException.State -> {
                buf.putInt(8)
                Unit
            }
            is PttException.Crypto -> {
                buf.putInt(9)
                Unit
            }
            is PttException.BadArgument -> {
                buf.putInt(10)
                Unit
            }
        }
    }

}
