package com.quabevel.rptt

/** A decoded voice burst ready for playback + drawing. */
class VoiceItem(
    val id: Int,
    val groupHex: String,
    val fromName: String,
    val tsMs: Long,
    val durMs: Long,
    val mine: Boolean,
    /** Levels drawn for the clip. */
    val bars: ByteArray,
    /** A gap marker for missed transmissions instead of audio. */
    val missed: Boolean = false
) {
    /** Whether the clip can be played back. */
    @Volatile
    var playable: Boolean = false

    /** Whether the clip counts as heard. */
    @Volatile
    var heard: Boolean = true
}
