/*
 * Names the native library to load: the system property
 * uniffi.component.<componentName>.libraryOverride when set, otherwise ptt_ffi (libptt_ffi.so).
 */
package uniffi.ptt_ffi

internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "ptt_ffi"
}
