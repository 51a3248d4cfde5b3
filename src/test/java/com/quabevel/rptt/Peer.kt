package com.quabevel.rptt

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import uniffi.ptt_ffi.FfiDeviceKind
import uniffi.ptt_ffi.FfiEvent
import uniffi.ptt_ffi.FfiOutput
import uniffi.ptt_ffi.PttConfig
import uniffi.ptt_ffi.PttCore
import uniffi.ptt_ffi.generateIdentity

/**
 * A second party for the tests: a core of its own on the same relay (or on none, with a null url),
 * driven on its own thread. Its mesh frames wait in [mesh] for the test to carry them.
 */
class Peer(val name: String, relayUrl: String?) {
    val core = PttCore(PttConfig(name, FfiDeviceKind.PHONE, false, relayUrl, "Test", "Peer", emptyList(), 180u),
        generateIdentity(null), null, null, Util.nowMs())
    val events = CopyOnWriteArrayList<FfiEvent>()
    val mesh = ConcurrentLinkedQueue<ByteArray>()
    private val thread = Executors.newSingleThreadScheduledExecutor()
    private val ws: WebSocket? = if (relayUrl == null) null else OkHttpClient().newWebSocket(Request.Builder().url(relayUrl).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { call { it.relayConnected(Util.nowMs()) } }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { call { it.onRelayBytes(bytes.toByteArray(), Util.nowMs()) } }
    })

    init { thread.scheduleAtFixedRate({ here { it.tick(Util.nowMs()) } }, 20, 20, TimeUnit.MILLISECONDS) }

    fun <T> call(f: (PttCore) -> T): T = thread.submit<T> { here(f) }.get()

    private fun <T> here(f: (PttCore) -> T): T = f(core).also {
        while (true) when (val o = core.pollOutput() ?: break) {
            is FfiOutput.Relay -> ws?.send(o.bytes.toByteString())
            is FfiOutput.Mesh -> mesh += o.bytes
            else -> {}
        }
        while (true) events += core.pollEvent() ?: break
    }

    /** Talks one burst of [frames] 20 ms frames of a loud tone. */
    fun talk(frames: Int) {
        call { it.pttDown(Util.nowMs()) }
        repeat(frames) { call { it.pushMicBytes(tone(), Util.nowMs()) }; Thread.sleep(20) }
        call { it.pttUp(Util.nowMs()) }
    }

    fun close() { ws?.close(1000, null); thread.shutdown() }

    companion object {
        /** 320 samples (20 ms at 16 kHz) of a 500 Hz tone, 16-bit little-endian. */
        fun tone() = ByteArray(640).also { b ->
            for (i in 0 until 320) {
                val s = (12000 * Math.sin(2 * Math.PI * 500 * i / 16000)).toInt()
                b[2 * i] = s.toByte(); b[2 * i + 1] = (s shr 8).toByte()
            }
        }
    }
}
