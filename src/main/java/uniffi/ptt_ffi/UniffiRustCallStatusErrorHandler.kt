/*
 * Turns the error buffer of a failed call into the exception to throw. Each error type's companion
 * implements it.
 */
package uniffi.ptt_ffi

// Each top-level error class has a companion object that can lift the error from the call status's rust buffer
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}
