/*
 * JNA callback type that frees a foreign object by its handle.
 */
package uniffi.ptt_ffi

internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    fun callback(handle: Long)
}
