/*
 * Backs UniffiCleaner with one shared java.lang.ref.Cleaner, which runs each registered task after
 * its value becomes unreachable.
 */
package uniffi.ptt_ffi

import java.lang.ref.Cleaner

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable = 
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
