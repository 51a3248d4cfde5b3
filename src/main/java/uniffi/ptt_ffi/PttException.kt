/*
 * Defines the error hierarchy for fallible core calls: each failure kind is a subclass carrying a
 * message. The companion turns a native error buffer into one of these subclasses.
 */
package uniffi.ptt_ffi

public sealed class PttException(message: kotlin.String): kotlin.Exception(message) {
    
    class UnknownGroup(message: kotlin.String): PttException(message)
    
    class UnknownPeer(message: kotlin.String): PttException(message)
    
    class TooManyGroups(message: kotlin.String): PttException(message)
    
    class TextTooLong(message: kotlin.String): PttException(message)
    
    class State(message: kotlin.String): PttException(message)
    
    class InvalidInvite(message: kotlin.String): PttException(message)
    
    class BadSignature(message: kotlin.String): PttException(message)
    
    class NotAdmin(message: kotlin.String): PttException(message)
    
    class BadArgument(message: kotlin.String): PttException(message)
    
    class Crypto(message: kotlin.String): PttException(message)
    

    
    /**
     * Implements the call-status error handler. Its lift hands error_buf to
     * FfiConverterTypePttError, which decodes it into a PttException.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PttException> {
        override fun lift(error_buf: RustBuffer.ByValue): PttException = FfiConverterTypePttError.lift(error_buf)
    }
}
