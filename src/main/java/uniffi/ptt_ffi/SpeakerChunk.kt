/*
 * Carries speaker PCM bytes plus the count of leading samples that hold real audio.
 */
package uniffi.ptt_ffi

/**
 * A chunk of speaker audio as raw PCM bytes.
 */
public data class SpeakerChunk (
    /**
     * Raw PCM sample bytes.
     */
    var `pcm`: kotlin.ByteArray, 
    /**
     * Number of leading samples that carry real audio.
     */
    var `realSamples`: kotlin.UInt
) {
    public companion object
    
}
