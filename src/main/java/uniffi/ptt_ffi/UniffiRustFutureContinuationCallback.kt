/*
 * JNA callback type that the native side calls when a polled future can make progress.
 */
package uniffi.ptt_ffi

internal interface UniffiRustFutureContinuationCallback : com.sun.jna.Callback {
    fun callback(`data`: Long,`pollResult`: Byte,)
}
