/*
 * Wraps a JNA Cleaner.Cleanable as a UniffiCleaner.Cleanable.
 */
package uniffi.ptt_ffi

internal class UniffiJnaCleanable(
    private val cleanable: com.sun.jna.internal.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
