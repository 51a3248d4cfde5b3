/*
 * JNA callback type that frees a foreign future by its handle.
 */
package uniffi.ptt_ffi

internal interface UniffiForeignFutureFree : com.sun.jna.Callback {
    fun callback(`handle`: Long,)
}
