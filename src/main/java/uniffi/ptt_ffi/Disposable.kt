/*
 * Implemented by every object that owns a native handle; destroy releases the owner's reference.
 */
package uniffi.ptt_ffi

interface Disposable {
    fun destroy()
}
