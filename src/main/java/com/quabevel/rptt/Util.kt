/*
 * Stateless helpers for timestamps, lowercase hex, FNV-1a hashing, UTF-8-bounded truncation and
 * unsigned byte ordering.
 */
package com.quabevel.rptt

object Util {
    fun nowMs(): ULong = System.currentTimeMillis().toULong()

    /**
     * Masks each byte to 0..255 and writes the high nibble first, so byte -85 (0xab) becomes "ab".
     */
    fun hex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        for (x in b) {
            val v = x.toInt() and 0xff
            sb.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0x0f])
        }
        return sb.toString()
    }

    fun unhex(s: String): ByteArray {
        // Odd length throws IllegalArgumentException, since each output byte takes two characters.
        require(s.length % 2 == 0) { "odd hex length" }
        val out = ByteArray(s.length / 2)
        var i = 0
        while (i < out.size) {
            out[i] = ((Character.digit(s[i * 2], 16) shl 4) or
                Character.digit(s[i * 2 + 1], 16)).toByte()
            i++
        }
        return out
    }

    /** FNV-1a 64-bit over the UTF-8 bytes of [s]. */
    fun fnv64(s: String): ULong = fnv64(s.toByteArray(Charsets.UTF_8))

    /** FNV-1a 64-bit over arbitrary bytes. */
    fun fnv64(bytes: ByteArray): ULong {
        // FNV-1a 64-bit offset basis; each step XORs the byte in before multiplying by the prime,
        // and ULong multiplication wraps modulo 2^64.
        var h: ULong = 0xcbf29ce484222325uL
        for (b in bytes) {
            h = h xor (b.toInt() and 0xff).toULong()
            h *= 0x100000001b3uL
        }
        return h
    }

    /** Truncate [s] to at most [maxBytes] BYTES (UTF-8), always on a
     *  codepoint boundary. */
    fun truncateUtf8(s: String, maxBytes: Int): String {
        var bytes = 0
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val cl = when {
                cp < 0x80 -> 1
                cp < 0x800 -> 2
                cp < 0x10000 -> 3
                else -> 4
            }
            // Stops before the first code point that would pass maxBytes: "aé" with maxBytes 2
            // counts a as 1, then é would make 3, so "a" is returned. A surrogate pair counts 4
            // bytes and advances i by 2.
            if (bytes + cl > maxBytes) break
            bytes += cl
            i += Character.charCount(cp)
        }
        return s.substring(0, i)
    }

    fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        val n = minOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a[i].toInt() and 0xff
            val y = b[i].toInt() and 0xff
            // Orders by unsigned byte value and returns the difference rather than only -1, 0 or
            // 1.
            if (x != y) return x - y
        }
        // When one array is a prefix of the other, the shorter sorts first.
        return a.size - b.size
    }
}
