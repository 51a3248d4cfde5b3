/*
 * Mirrors a native struct that pairs a future's handle with its free callback. UniffiByValue
 * passes it by value, and uniffiSetValue copies both fields.
 */
package uniffi.ptt_ffi

import com.sun.jna.Structure

/**
 * The field order must match the native layout.
 */
@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFuture(
    @JvmField internal var handle: Long = 0.toLong(),
    @JvmField internal var free: UniffiForeignFutureFree? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiForeignFuture) {
        handle = other.handle
        free = other.free
    }

    internal class UniffiByValue(
        handle: Long = 0.toLong(),
        free: UniffiForeignFutureFree? = null,
    ): UniffiForeignFuture(handle,free,), Structure.ByValue
}
