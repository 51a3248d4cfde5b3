/*
 * Wraps a java.lang.ref.Cleaner.Cleanable as a UniffiCleaner.Cleanable.
 */
package uniffi.ptt_ffi

internal class JavaLangRefCleanable(
    val cleanable: java.lang.ref.Cleaner.Cleanable
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
