/*
 * Sends datagrams to a relay host and port and hands back only the datagrams that arrive from that
 * same address. Sends and resets run in order on a single daemon executor thread, which resolves
 * the host only when host or port changes and opens the socket lazily. Opening a socket also
 * starts a daemon receive thread for it that posts accepted payloads to the handler. reset drops
 * the socket and the destination so the next send resolves again; shutdown sets closed, which
 * every path checks, and is final.
 */
package com.quabevel.rptt

import android.os.Handler
import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Sends and receives relay UDP datagrams on one shared socket. Received datagrams are delivered
 * on the supplied [Handler].
 */
class RelayUdp(
    private val handler: Handler,
    private val onDatagram: (ByteArray) -> Unit,
) {
    // One thread owns socket creation and sends.
    private val sender: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "relay-udp-tx").apply { isDaemon = true }
    }
    /**
     * Read by the sender, the receive thread and the shutdown caller; written only inside the
     * synchronized open and dropSocket.
     */
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var closed = false

    // The destination, resolved once and reused for every frame. `peer` is published before
    // `peerKey`, both on the sender thread.
    private var peerKey: String? = null
    /**
     * Read on the receive thread to filter senders; written only on the sender thread.
     */
    @Volatile private var peer: InetSocketAddress? = null

    /** Send one opaque datagram to the given relay ingress. Fire and forget. */
    fun send(host: String, port: Int, bytes: ByteArray) {
        // Early exit after shutdown; an execute that still races shutdownNow throws
        // RejectedExecutionException, caught below.
        if (closed) return
        try {
            sender.execute { sendNow(host, port, bytes) }
        } catch (_: RejectedExecutionException) {
            // Already shut down.
        }
    }

    /** Drop the socket and the resolved destination. */
    fun reset() {
        if (closed) return
        try {
            sender.execute {
                dropSocket()
                peerKey = null
                peer = null
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    /** Stop for good. */
    fun shutdown() {
        closed = true
        dropSocket()
        // shutdownNow discards queued sends, and closing the socket makes a blocked receive throw,
        // ending the receive thread.
        sender.shutdownNow()
    }

    private fun sendNow(host: String, port: Int, bytes: ByteArray) {
        if (closed) return
        val key = "$host:$port"
        // Resolution runs only when the key changes; a second send to the same host:port reuses
        // peer.
        if (key != peerKey) {
            val resolved = try {
                InetAddress.getByName(host)
            } catch (e: Exception) {
                Log.d(TAG, "cannot resolve $host: ${e.message}")
                // The frame is dropped and peerKey is left unchanged, so the next send tries
                // resolution again.
                return
            }
            peer = InetSocketAddress(resolved, port)
            peerKey = key
        }
        val dest = peer ?: return
        // Opens on the first send or the first send after reset; a null result, when closed or
        // when open fails, drops this frame.
        val sock = socket ?: open() ?: return
        try {
            sock.send(DatagramPacket(bytes, bytes.size, dest))
        } catch (e: IOException) {
            // Drop the datagram.
            Log.d(TAG, "send failed: ${e.message}")
        }
    }

    @Synchronized
    private fun open(): DatagramSocket? {
        socket?.let { return it }
        if (closed) return null
        val fresh = try {
            // No bind: the OS picks an ephemeral port, which is all a sender needs.
            DatagramSocket()
        } catch (e: IOException) {
            Log.w(TAG, "no UDP socket: ${e.message}")
            return null
        }
        socket = fresh
        // Started only once the socket exists, so a failed open cannot leak an idle thread.
        Thread({ receiveLoop(fresh) }, "relay-udp-rx").apply {
            isDaemon = true
            start()
        }
        return fresh
    }

    @Synchronized
    private fun dropSocket() {
        socket?.close()
        socket = null
    }

    /**
     * Reads until the socket is closed. Datagrams longer than [MAX_DATAGRAM] are dropped.
     */
    private fun receiveLoop(sock: DatagramSocket) {
        val buf = ByteArray(MAX_DATAGRAM + 1) // one spare byte reveals an over-length datagram
        // Also ends when reset closes this socket; the next open starts a fresh receive thread.
        while (!closed && !sock.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                sock.receive(packet)
            } catch (e: IOException) {
                // An IOException after close ends the thread; any other read error is skipped and
                // the loop reads again.
                if (closed || sock.isClosed) return
                continue
            }
            // Only the resolved peer may be heard; the socket receives anything addressed to this
            // ephemeral port from anyone.
            if (packet.length > MAX_DATAGRAM) continue
            val from = packet.socketAddress
            // InetSocketAddress equality compares address and port, so datagrams from any other
            // port are dropped, as is everything while peer is still null.
            if (from != peer) continue
            // Copied out of the shared buffer, which the next receive overwrites before the
            // handler runs.
            val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
            handler.post { onDatagram(data) }
        }
    }

    companion object {
        private const val TAG = "RelayUdp"
        /** Longest accepted UDP datagram. */
        private const val MAX_DATAGRAM = 1_200
    }
}
