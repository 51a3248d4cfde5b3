/*
 * Maps a native length-plus-pointer byte buffer for JNA, fixing field layout order.
 */
package uniffi.ptt_ffi

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("len", "data")
internal open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
