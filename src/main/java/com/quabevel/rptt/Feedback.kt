/*
 * Plays short beeps and speaks text to signal the app's events. One ToneGenerator on the music
 * stream and one TextToSpeech engine are created when the object is built. Either may come back
 * null if the device refuses it, and every method then does nothing. Speech only starts after the
 * engine's init callback reports success. Every failure is logged, never thrown, and shutdown()
 * releases both and makes later calls no-ops.
 */
package com.quabevel.rptt

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import uniffi.ptt_ffi.FfiPrompt
import uniffi.ptt_ffi.FfiTone

class Feedback(context: Context) {
    private val prefs = Prefs(context)
    /**
     * Volume 80 on ToneGenerator's 0–100 scale. Construction can throw on some devices, and a null
     * generator makes every tone method return at once.
     */
    private var toneGen: ToneGenerator? = try {
        ToneGenerator(AudioManager.STREAM_MUSIC, 80)
    } catch (e: RuntimeException) {
        Log.w(TAG, "no ToneGenerator: ${e.message}"); null
    }

    // Set by the engine's onInit callback; @Volatile so speak() on other threads sees it.
    @Volatile
    private var ttsReady = false
    private var tts: TextToSpeech? = try {
        // Bound to the application context rather than the context that was passed in.
        TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // If the default locale cannot be set, the failure is logged and the engine is
                // still marked ready, so it speaks in whatever language it already has.
                try { tts?.language = Locale.getDefault() }
                catch (e: Exception) { Log.w(TAG, "tts language: ${e.message}") }
                ttsReady = true
            }
        }
    } catch (e: Exception) {
        Log.w(TAG, "no TextToSpeech: ${e.message}"); null
    }

    fun tone(t: FfiTone) {
        // Only the talk-permit beep can be turned off in Prefs; every other tone always plays.
        if (t == FfiTone.TALK_PERMIT && !prefs.talkPermitTone) return
        val gen = toneGen ?: return
        // Maps each tone kind to a generator tone and a length in milliseconds; for example,
        // TIMEOUT plays TONE_CDMA_ABBR_ALERT for 600 ms. The when has no else branch, so every new
        // FfiTone value needs a branch here.
        val (tone, ms) = when (t) {
            FfiTone.TALK_PERMIT -> ToneGenerator.TONE_PROP_BEEP to 120
            FfiTone.BUSY -> ToneGenerator.TONE_PROP_NACK to 250
            FfiTone.QUEUED -> ToneGenerator.TONE_PROP_PROMPT to 200
            FfiTone.TIMEOUT_WARNING -> ToneGenerator.TONE_PROP_BEEP2 to 300
            FfiTone.TIMEOUT -> ToneGenerator.TONE_CDMA_ABBR_ALERT to 600
            FfiTone.CONNECTION_LOST -> ToneGenerator.TONE_SUP_ERROR to 500
            FfiTone.MESH_MODE -> ToneGenerator.TONE_PROP_ACK to 250
            FfiTone.ONLINE -> ToneGenerator.TONE_PROP_ACK to 250
            FfiTone.SOS_ALERT -> ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK to 1500
            FfiTone.SOS_SENT -> ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD to 600
            FfiTone.LOW_BATTERY -> ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE to 600
        }
        try {
            gen.startTone(tone, ms)
        } catch (e: RuntimeException) {
            Log.w(TAG, "tone failed: ${e.message}")
        }
    }

    /** Attention sound for a status message. */
    fun statusAlert() {
        val gen = toneGen ?: return
        try {
            gen.startTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE, 700)
        } catch (e: RuntimeException) {
            Log.w(TAG, "status alert failed: ${e.message}")
        }
    }

    /** One-second ringing tone. */
    fun ring() {
        val gen = toneGen ?: return
        try {
            gen.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000)
        } catch (e: RuntimeException) {
            Log.w(TAG, "ring failed: ${e.message}")
        }
    }

    /** Spoken text for a status prompt. */
    fun promptText(p: FfiPrompt): String = when (p) {
        is FfiPrompt.SosSent -> "S O S sent"
        is FfiPrompt.LowBattery -> "Low battery"
        is FfiPrompt.EmergencyFrom -> "Emergency from ${p.name}"
        is FfiPrompt.RollCall -> "Roll call from ${p.name}. Press talk to check in."
        is FfiPrompt.CheckedIn -> "Checked in"
        is FfiPrompt.GroupName -> p.name
        is FfiPrompt.Online -> "Online"
        is FfiPrompt.MeshMode -> "Mesh mode, ${p.nearby} nearby"
        is FfiPrompt.Status -> {
            // Example: group "Ops", offline, 2 nearby, battery 40 and 3 unread give "Ops, mesh, 2
            // nearby, battery 40 percent, 3 unread". A null battery or zero unread drops that part
            // of the text.
            val net = if (p.online) "online" else "mesh, ${p.nearby} nearby"
            val bat = p.battery?.let { ", battery $it percent" } ?: ""
            val unread = if (p.unread > 0u) ", ${p.unread} unread" else ""
            "${p.group}, $net$bat$unread"
        }
    }

    fun speak(text: String) {
        // Text passed in before initialisation succeeds is dropped, not kept for later.
        if (!ttsReady) return
        // QUEUE_FLUSH cuts off any speech in progress and anything still waiting in the queue.
        try { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "rptt") }
        catch (e: Exception) { Log.w(TAG, "speak failed: ${e.message}") }
    }

    /** Speak after whatever is already queued instead of flushing it. */
    fun speakQueued(text: String) {
        if (!ttsReady) return
        // Uses its own utterance id, so these messages can be told apart from speak() calls.
        try { tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "rptt-msg") }
        catch (e: Exception) { Log.w(TAG, "speak failed: ${e.message}") }
    }

    /** Stops any speech in progress. */
    fun stopSpeaking() {
        try { tts?.stop() } catch (e: Exception) { Log.w(TAG, "stop speech failed: ${e.message}") }
    }

    fun shutdown() {
        // Each release has its own try, so a failure in the first does not skip the second.
        try { toneGen?.release() } catch (e: Exception) { Log.w(TAG, "shutdown: ${e.message}") }
        try { tts?.shutdown() } catch (e: Exception) { Log.w(TAG, "shutdown: ${e.message}") }
        // After this, ttsReady may still be true, but the null engine turns speak calls into
        // no-ops.
        toneGen = null; tts = null
    }

    companion object { private const val TAG = "Feedback" }
}
