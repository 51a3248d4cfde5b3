/*
 * Keeps one WebSocket open to a configurable relay URL and redials with a delay that doubles from
 * 1 s up to 30 s. setTarget, networkAvailable and reconnect each reset the backoff and drop the
 * current socket before dialling, while connect never opens a second socket. OkHttp callbacks hop
 * onto the handler and are discarded once the generation counter has moved past the one they were
 * opened under. handleDown reports a closure only if the link had actually opened, then schedules
 * the next attempt. State changes happen inside handler posts or the public calls, with no
 * locking.
 */
package com.quabevel.rptt

import android.os.Handler
import android.util.Log
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * OkHttp WebSocket relay client with exponential-backoff reconnect. All callbacks are delivered on
 * the supplied [Handler].
 */
class RelayClient(private val handler: Handler, private val listener: Listener) {

    interface Listener {
        fun onRelayOpen()
        fun onRelayBytes(bytes: ByteArray)
        fun onRelayClosed()
    }

    /**
     * A read timeout of zero disables it, so an idle relay is kept alive and checked only by the
     * 20 s ping interval.
     */
    private val http = OkHttpClient.Builder()
        .socketFactory(NoDelaySocketFactory(SocketFactory.getDefault()))
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    private var url: String? = null
    private var socket: WebSocket? = null
    private var connected = false
    /**
     * Next retry delay; doubled after each scheduled retry, capped at MAX_BACKOFF_MS, and reset on
     * open or on any explicit redial.
     */
    private var backoffMs = MIN_BACKOFF_MS
    // Bumped on every explicit (re)connect and teardown. A WebSocket callback carries the
    // generation it was opened under and is ignored once superseded — so a late onClosed from a
    // socket we ourselves dropped (switching server) can't tear down the fresh connection. A bare
    // `connected` flag can't tell the two apart once connects overlap.
    private var generation = 0
    /**
     * One shared instance so removeCallbacks can cancel a pending retry before a new one is
     * queued.
     */
    private val reconnectRunnable = Runnable { connect() }

    val isConnected: Boolean get() = connected

    /** Point at a new relay (null disables), reconnecting if it changed. */
    fun setTarget(newUrl: String?) {
        // Blank or whitespace-only input becomes null, so "  " disables the relay exactly like
        // null.
        val trimmed = newUrl?.trim()?.ifEmpty { null }
        // The same URL keeps the current socket and backoff untouched.
        if (trimmed == url) return
        url = trimmed
        dropSocket()
        handler.removeCallbacks(reconnectRunnable)
        backoffMs = MIN_BACKOFF_MS
        if (url != null) connect()
    }

    /** Network came back: retry now rather than waiting out the backoff. */
    fun networkAvailable() {
        if (url != null && !connected) {
            handler.removeCallbacks(reconnectRunnable)
            backoffMs = MIN_BACKOFF_MS
            dropSocket() // retire any half-dead socket so a fresh one can be dialled
            connect()
        }
    }

    /** Tear down and dial a fresh socket immediately, ignoring any backoff. */
    fun reconnect() {
        handler.removeCallbacks(reconnectRunnable)
        backoffMs = MIN_BACKOFF_MS
        dropSocket()
        if (url != null) connect()
    }

    /**
     * False until onOpen has been handled, even while a socket is dialling; otherwise whatever
     * WebSocket.send reports.
     */
    fun send(bytes: ByteArray): Boolean = connected && (socket?.send(bytes.toByteString()) ?: false)

    fun shutdown() {
        url = null
        handler.removeCallbacks(reconnectRunnable)
        dropSocket()
        // Shuts down the OkHttp dispatcher's executor, so this instance is finished after this
        // call.
        http.dispatcher.executorService.shutdown()
    }

    private fun connect() {
        val u = url ?: return
        // A socket that is dialling or open blocks another; dropSocket or handleDown must clear it
        // first.
        if (socket != null) return
        val request = try {
            Request.Builder().url(u).build()
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "bad relay url: $u")
            return
        }
        // Captured by the listener below; e.g. if dropSocket later moves generation from 5 to 6,
        // every callback of this socket is ignored.
        val gen = ++generation
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                handler.post {
                    if (gen != generation) return@post // superseded by a newer (re)connect
                    connected = true
                    backoffMs = MIN_BACKOFF_MS
                    listener.onRelayOpen()
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Copied on the OkHttp thread before posting, so the handler gets an array of its
                // own.
                val data = bytes.toByteArray()
                handler.post { if (gen == generation) listener.onRelayBytes(data) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close with a normal 1000 close so that onClosed follows.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // The generation check turns a teardown of a *newer* connection into a no-op,
                // i.e. this can only ever fire for the socket we were actually on.
                handler.post { if (gen == generation) handleDown() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "relay failure: ${t.javaClass.simpleName}: ${t.message}")
                handler.post { if (gen == generation) handleDown() }
            }
        })
    }

    private fun dropSocket() {
        generation++ // retire any in-flight callbacks so a stale close can't wipe a fresh socket
        socket?.cancel()
        socket = null
        // onRelayClosed fires only when onOpen had been delivered, matching handleDown.
        if (connected) {
            connected = false
            listener.onRelayClosed()
        }
    }

    private fun handleDown() {
        // Reached for both failure and close of the current socket; clearing socket lets the next
        // connect dial again.
        val wasConnected = connected
        connected = false
        socket = null
        if (wasConnected) listener.onRelayClosed()
        if (url != null) {
            // Schedule a retry whether or not we were connected.
            handler.removeCallbacks(reconnectRunnable)
            // Example: successive failures retry after 1, 2, 4, 8 and 16 s, then every 30 s.
            handler.postDelayed(reconnectRunnable, backoffMs)
            backoffMs = minOf(backoffMs * 2, MAX_BACKOFF_MS)
        }
    }

    companion object {
        private const val TAG = "RelayClient"
        private const val MIN_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 30_000L
    }
}
