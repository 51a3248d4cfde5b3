/*
 * The fallback cleaner, backed by JNA's own cleaner, which exists on every Android version and on
 * the JVM.
 */
package uniffi.ptt_ffi

// The fallback Jna cleaner, which is available for both Android, and the JVM.
internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}
