/*
 * Picks the cleaner at run time: java.lang.ref.Cleaner when the platform has it (the JVM, Android
 * API 33 and later), JNA's cleaner otherwise.
 */
package uniffi.ptt_ffi

// There are further runtime checks to chose the correct implementation
// of the cleaner.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // For safety's sake: if the library hasn't been run in android_cleaner = true
        // mode, but is being run on Android, then we still need to think about
        // Android API versions.
        // So we check if java.lang.ref.Cleaner is there, and use that…
        java.lang.Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        // … otherwise, fallback to the JNA cleaner.
        UniffiJnaCleaner()
    }
