/*
 * Captures 16 kHz mono 16-bit PCM from the microphone in 20 ms frames and hands copies to micSink.
 * It also plays frames pulled from speakerSource through a streaming track, and plays one short
 * clip at a time on a separate track. Each path runs on its own daemon thread, and the threads
 * coordinate only through volatile flags: isCapturing ends capture, playActive arms playback,
 * alive ends everything, and clipGen cancels clips. The wake queue lets setReceiving and shutdown
 * rouse the idle playback thread. loudSite adds mic noise suppression and gain control when
 * capture starts, and a loudness boost on each new track.
 */
package com.quabevel.rptt

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.min
import uniffi.ptt_ffi.SpeakerChunk

/**
 * Owns the microphone, the loudspeaker and short audio clips.
 *
 * Capture, playback and clips each run on their own daemon thread.
 * Playback uses a streaming AudioTrack, whose blocking `write()` paces
 * the loop.
 */
class AudioEngine(
  private val micSink: (ByteArray) -> Unit,
  private val speakerSource: (Int) -> SpeakerChunk?,
) {
  /**
   * Its values carry no meaning; each offer just ends one pending poll in playLoop early.
   */
  private val wake = LinkedBlockingQueue<Boolean>()
  /**
   * Set by setReceiving(true), and cleared by playLoop after a long silent run or a failed track,
   * and by shutdown.
   */
  @Volatile private var playActive = false
  @Volatile var isCapturing = false
    private set
  /**
   * Only the silence rule in playLoop reads it; while it is true the output never goes idle on its
   * own.
   */
  @Volatile private var receiving = false
  /**
   * Cleared only by shutdown, after which no loop continues.
   */
  @Volatile private var alive = true
  /**
   * Read when capture starts and when a playback track is built, so a change reaches the mic at
   * the next startCapture and playback the next time it is armed.
   */
  @Volatile var loudSite = false

  /**
   * Every clip start, stopClip and shutdown bumps it, and a clip loop keeps writing only while it
   * still equals the value the loop was started with.
   */
  @Volatile private var clipGen = 0
  @Volatile private var clipThread: Thread? = null
  /**
   * Invoked on the clip thread when a clip that was not superseded ends, including by error.
   */
  @Volatile var onClipFinished: (() -> Unit)? = null

  private var playThread: Thread? = null
  private var captureThread: Thread? = null

  /** Starts the microphone thread; does nothing while already capturing. */
  fun startCapture() {
    // A capture loop that fails clears isCapturing itself, so a later call can start a fresh
    // thread.
    if (isCapturing) return
    // A thread left by a quick stopCapture is waited out (bounded like shutdown's join), so two
    // never record at once and its cleanup cannot end the new session.
    try { captureThread?.join(500) } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
    }
    isCapturing = true
    captureThread = Thread({ captureLoop() }, "rptt-capture").also {
      it.isDaemon = true
      it.start()
    }
  }

  /**
   * The capture thread notices within one read and releases the recorder itself; nothing waits for
   * it here, only the next startCapture does.
   */
  fun stopCapture() { isCapturing = false }

  /**
   * Plays a clip on its own track and thread. Any clip still playing is
   * stopped first.
   */
  fun playClip(pcm: ByteArray) {
    stopClip()                 // wait out this engine's previous clip only
    // stopClip has already bumped the counter, so this gives the new clip a value no older loop
    // holds: an old clip at 4, the stop makes 5, and the new clip gets 6.
    val gen = ++clipGen
    val t = Thread({ clipLoop(pcm, gen) }, "rptt-clip").also {
      it.isDaemon = true
    }
    clipThread = t
    t.start()
  }

  /**
   * Abandon the clip in progress at its next chunk boundary.
   *
   * Waits for the clip thread to wind down. Bounded so a stalled write
   * cannot freeze the caller.
   */
  fun stopClip() {
    clipGen++
    val t = clipThread
    // A clip thread stopping itself, for example from onClipFinished, would otherwise wait out the
    // whole timeout on its own join.
    if (t != null && t != Thread.currentThread()) {
      try { t.join(300) } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
      }
    }
  }

  private fun clipLoop(pcm: ByteArray, gen: Int) {
    var track: AudioTrack? = null
    var loud: LoudnessEnhancer? = null
    try {
      track = createTrack()
      if (track != null) {
        // Boost only while this clip plays.
        loud = boost(track)
        track.play()
        var off = 0
        // Stops at the end of the data, on shutdown, or once playClip, stopClip or shutdown has
        // moved the generation on.
        while (off < pcm.size && alive && clipGen == gen) {
          // Chunks of at most 2560 bytes, which is 80 ms of audio, bound how long a cancelled clip
          // keeps writing.
          val n = track.write(pcm, off, min(2560, pcm.size - off))
          if (n <= 0) break                     // track gone or erroring, bail out
          off += n
        }
        // Skipped when the clip was cancelled, so a replacing clip is not held up by the drain
        // wait.
        if (clipGen == gen) Thread.sleep(300) // let the hardware drain
      }
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
    } catch (e: Exception) {
      // Never let a clip take the thread down silently.
      Log.w(TAG, "clip failed: ${e.javaClass.simpleName}: ${e.message}")
    } finally {
      try { track?.stop() } catch (e: IllegalStateException) {
        Log.w(TAG, "clip stop: ${e.message}")
      }
      // Release explicitly rather than leaving the track to the finalizer.
      try {
        // The enhancer is released before the track whose session it is attached to.
        loud?.release()
        track?.release()
      } catch (e: Exception) {
        Log.w(TAG, "clip release: ${e.message}")
      }
      // Runs on the clip thread, only if no newer clip has taken over.
      if (clipGen == gen) onClipFinished?.invoke()
    }
  }

  fun start() {
    // playThread is never cleared, so the loop starts at most once per engine, even after
    // shutdown.
    if (playThread != null) return
    playThread = Thread({ playLoop() }, "rptt-play").also {
      it.isDaemon = true
      it.start()
    }
  }

  /** Arm or disarm the output. An idle receiver plays nothing. */
  fun setReceiving(on: Boolean) {
    receiving = on
    // Only arming wakes the thread; disarming leaves the current output running until the silence
    // rule stops it.
    if (on) { playActive = true; wake.offer(true) }
  }

  fun shutdown() {
    // alive and the clip generation stop every loop, and the offer ends a pending poll so the
    // playback thread sees alive promptly. Each join is bounded at 500 ms, and the clip thread is
    // not waited for.
    alive = false
    clipGen++
    isCapturing = false
    playActive = false
    wake.offer(true)
    try {
      captureThread?.join(500)
      playThread?.join(500)
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
    }
  }

  private fun captureLoop() {
    val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    var rec: AudioRecord? = null
    try {
      // A frame is 640 bytes, so the recorder buffer holds at least eight frames (5120 bytes), or
      // the device minimum if that is larger.
      rec = AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        maxOf(minBuf, FRAME_BYTES * 8),
      )
      if (rec.state != AudioRecord.STATE_INITIALIZED) {
        Log.w(TAG, "AudioRecord not initialised (permission?)")
        // Returning still runs finally, which releases the recorder and clears isCapturing.
        return
      }
      // Effects attach to this recorder's session before recording starts.
      if (loudSite) attachMicEffects(rec.audioSessionId)

      rec.startRecording()
      val buf = ByteArray(FRAME_BYTES)
      while (isCapturing) {
        var read = 0
        // A read may return fewer bytes than asked, so this gathers one whole 640-byte frame;
        // clearing isCapturing stops it mid-frame.
        while (read < FRAME_BYTES && isCapturing) {
          val n = rec.read(buf, read, FRAME_BYTES - read)
          // A return of zero also ends capture here.
          if (n <= 0) {
            // Negative read codes are errors. Carrying on after one
            // (mic revoked, route changed) would spin this loop and
            // flood the log.
            Log.w(TAG, "AudioRecord.read returned $n")
            isCapturing = false
            break
          }
          read += n
        }
        // A partial frame left by a stop is dropped; buf is reused for the next frame, so the sink
        // gets its own copy.
        if (read == FRAME_BYTES) micSink(buf.copyOf())
      }
    } catch (e: Exception) {
      Log.w(TAG, "capture failed: ${e.javaClass.simpleName}: ${e.message}")
    } finally {
      isCapturing = false
      releaseEffects()
      if (rec != null) {
        try { rec.stop() } catch (e: IllegalStateException) {
          Log.w(TAG, "record stop: ${e.message}")
        }
        rec.release()
      }
    }
  }

  private fun createTrack(): AudioTrack? {
    return try {
      var buf = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
      // At least six frames (3840 bytes, 120 ms), so blocking writes keep some audio queued.
      buf = maxOf(buf, FRAME_BYTES * 6)
      AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            // MEDIA rather than VOICE_COMMUNICATION, so playback follows
            // the media volume rather than the call volume.
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setSampleRate(RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build()
        )
        .setBufferSizeInBytes(buf)
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
        // Not started here; callers play() it.
    } catch (e: Exception) {
      // On null, the clip loop plays nothing and the playback loop disarms.
      Log.w(TAG, "AudioTrack failed: ${e.message}")
      null
    }
  }

  // Noise suppression and gain control on the mic session, used at loud sites.
  private val micEffects = ArrayList<AudioEffect>()

  /**
   * Runs only on the capture thread; the capture loop's finally block releases what it attaches.
   */
  private fun attachMicEffects(session: Int): List<AudioEffect> {
    // Releasing first keeps effects from stacking. Each effect is kept only if create returned
    // one, and a failure keeps those already enabled.
    releaseEffects()
    try {
      if (NoiseSuppressor.isAvailable()) {
        val ns = NoiseSuppressor.create(session)
        if (ns != null) { ns.enabled = true; micEffects.add(ns) }
      }
      if (AutomaticGainControl.isAvailable()) {
        val agc = AutomaticGainControl.create(session)
        if (agc != null) { agc.enabled = true; micEffects.add(agc) }
      }
    } catch (e: Exception) {
      Log.w(TAG, "mic effects: ${e.message}")
    }
    return micEffects
  }

  private fun releaseEffects() {
    for (e in micEffects) {
      try { e.release() } catch (ex: Exception) {
        Log.w(TAG, "effect release: ${ex.message}")
      }
    }
    // The list is cleared even when a release throws, so no effect is released twice.
    micEffects.clear()
  }

  private fun boost(track: AudioTrack): LoudnessEnhancer? {
    // Returns null when loudSite is off or creation fails; the caller owns the enhancer and
    // releases it with its track.
    if (!loudSite) return null
    var le: LoudnessEnhancer? = null
    try {
      val created = LoudnessEnhancer(track.audioSessionId)
      // Target gain is in millibels, so 800 is 8 dB.
      created.setTargetGain(800)
      created.setEnabled(true)
      le = created
    } catch (e: Exception) {
      Log.w(TAG, "loudness: ${e.message}")
    }
    return le
  }

  private fun playLoop() {
    var track: AudioTrack? = null
    var le: LoudnessEnhancer? = null
    var loudUsed = false
    // Set when a write fails, so the dead track is rebuilt at the next arming.
    var failed = false
    try {
      while (alive) {
        if (!playActive) {
          // Returns on a wake offer or after 500 ms, so alive and playActive are rechecked at
          // least twice a second.
          wake.poll(500, TimeUnit.MILLISECONDS)
          continue
        }
        // The boost is attached when the track is created, so a site that
        // enables or disables the setting has to rebuild it.
        if (track != null && (loudUsed != loudSite || failed)) {
          le?.release(); le = null; track.release(); track = null
        }
        if (track == null) {
          track = createTrack()
          // The output stays off until setReceiving(true) arms it again, and the one-second pause
          // spaces out retries.
          if (track == null) { playActive = false; Thread.sleep(1000); continue }
          le = boost(track)
          loudUsed = loudSite
          failed = false
        }

        // Called on every arming, including on a track reused after pause and flush.
        track.play()
        var idle = 0
        while (alive && playActive) {
          // write() blocks until the track has room, which paces this loop.
          val chunk = speakerSource(FRAME_SAMPLES)
          // A null chunk leaves the idle count unchanged, so only frames with zero real samples
          // move the output toward sleep.
          if (chunk == null) { Thread.sleep(20); continue }

          // A dead track (route change, lost audio server) fails at once instead of blocking: the
          // output disarms, as after a failed track, rather than spin and drain the audio.
          if (track.write(chunk.pcm, 0, chunk.pcm.size) < 0) { failed = true; playActive = false; break }

          // Count consecutive frames that carried no real samples.
          if (chunk.realSamples == 0u) idle++ else idle = 0

          // After a run of silent frames with nothing being received,
          // stop the output until it is woken again.
          if (idle > SILENCE_FRAMES_BEFORE_SLEEP && !receiving) {
            playActive = false
            // A setReceiving(true) that came between the read and the write above is kept.
            if (receiving) playActive = true
          }
        }

        try {
          // Pausing and then flushing drops queued audio, so the next arming does not start with
          // stale frames.
          track.pause()
          track.flush()
        } catch (e: IllegalStateException) {
          Log.w(TAG, "track stop: ${e.message}")
        }
      }
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
    } catch (e: Exception) {
      Log.e(TAG, "playback loop died: ${e.javaClass.simpleName}: ${e.message}")
    } finally {
      try {
        le?.release()
        track?.release()
      } catch (e: Exception) {
        Log.w(TAG, "track release: ${e.message}")
      }
    }
  }

  companion object {
    private const val TAG = "AudioEngine"
    /**
     * 16 kHz mono 16-bit, so a 320-sample frame is 20 ms and FRAME_BYTES is 640; the silence rule
     * needs idle above 75, so 76 silent frames (about 1.5 s) disarm playback.
     */
    const val RATE = 16000
    const val FRAME_SAMPLES = 320
    private const val FRAME_BYTES = FRAME_SAMPLES * 2
    // Silent 20 ms frames before the playback loop goes idle.
    private const val SILENCE_FRAMES_BEFORE_SLEEP = 75
  }
}
