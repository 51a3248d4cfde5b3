/*
 * Runs a minimal HTTP/1.1 server on one address that serves either the landing page or the APK
 * file. `start` binds the socket and runs an accept loop on the shared thread pool. That loop
 * hands each connection to another pool thread only if it can get one of `MAX_CLIENTS` semaphore
 * permits; otherwise it answers 503 at once. `handle` reads the headers and lets `ShareCore`
 * classify the request line, then calls `reply` or `sendApk`. `stop` clears `running` and closes
 * the socket, which ends the loop, then interrupts the workers.
 */
package com.quabevel.rptt.share

import java.io.BufferedInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tiny offline web server that serves the landing page and the APK; caps
 * concurrency and times out stalled clients.
 */
class ApkServer(
    private val bindAddress: InetAddress,
    private val apk: File,
    private val version: String,
    private val port: Int = ShareCore.PORT,
    /** Called on each request and periodically while a download runs. */
    private val onActivity: () -> Unit = {},
) {
    // Written by `start`/`stop` and read by the accept thread, hence volatile.
    @Volatile var running = false
        private set
    // Reads -1 before `start` has bound a socket.
    val boundPort: Int get() = socket?.localPort ?: -1

    private var socket: ServerSocket? = null
    // Holds one thread for the accept loop plus one per permit, so a client that got a permit
    // never waits in the pool queue.
    private val pool = Executors.newFixedThreadPool(ShareCore.MAX_CLIENTS + 1)
    private val slots = Semaphore(ShareCore.MAX_CLIENTS)
    val downloadsStarted = AtomicInteger(0)
    val downloadsFinished = AtomicInteger(0)

    fun start() {
        val s = ServerSocket().apply {
            reuseAddress = true
            // Allows up to 8 pending connections in the backlog.
            bind(InetSocketAddress(bindAddress, port), 8)
        }
        socket = s
        running = true
        pool.execute {
            while (running) {
                // `stop` closes the socket, which makes `accept` throw and ends the loop.
                val client = try { s.accept() } catch (e: SocketException) { break }
                // Does not block: with 4 clients already served, a fifth gets 503 and is closed.
                if (!slots.tryAcquire()) {
                    try {
                        client.getOutputStream().reply(
                            503, "text/plain", "Busy, try again in a minute.".toByteArray(), head = false
                        )
                    } catch (e: Exception) { /* ignore */ }
                    closeQuietly(client)
                    continue
                }
                pool.execute {
                    try { handle(client) } catch (e: Exception) { /* drop */ } finally {
                        closeQuietly(client)
                        // Releasing in `finally` returns the permit even when `handle` throws, for
                        // example on a read timeout.
                        slots.release()
                    }
                }
            }
        }
    }

    fun stop() {
        running = false
        try { socket?.close() } catch (e: Exception) { /* ignore */ }
        pool.shutdownNow()
        // Waits at most 2 s for handler threads to end after the interrupt.
        try { pool.awaitTermination(2, TimeUnit.SECONDS) } catch (e: InterruptedException) { /* ignore */ }
    }

    private fun handle(c: Socket) {
        // A client silent for 15 s makes `read` throw; the caught exception frees its slot.
        c.soTimeout = 15_000
        val input = c.getInputStream().buffered()
        val requestLine = readLine(input)
        var userAgent: String? = null
        var headerBytes = 0
        while (true) {
            val line = readLine(input)
            if (line.isNullOrEmpty()) break
            headerBytes += line.length
            // Counts header characters without line endings; past 8192 the connection closes with
            // no reply.
            if (headerBytes > 8192) return
            if (line.regionMatches(0, "User-Agent:", 0, 11, ignoreCase = true)) {
                userAgent = line.substring(11).trim()
            }
        }
        // A null request line, meaning EOF or a line over 4096 characters, parses as BAD.
        val req = ShareCore.parseRequestLine(requestLine)
        val out = c.getOutputStream()
        val head = req.method == "HEAD"
        onActivity()
        when (req.target) {
            // BAD passes `head = false`, so the body is sent even for a malformed request.
            ShareCore.Target.BAD ->
                out.reply(400, "text/plain", "Bad request".toByteArray(), head = false)
            ShareCore.Target.NOT_FOUND ->
                out.reply(404, "text/plain", "Not found".toByteArray(), head = head)
            ShareCore.Target.PAGE -> {
                val html = ShareCore.landingPage(version, apk.length(), ShareCore.isIphone(userAgent))
                out.reply(200, "text/html; charset=utf-8", html.toByteArray(), head = head)
            }
            ShareCore.Target.APK -> sendApk(out, head = head)
        }
    }

    private fun sendApk(out: OutputStream, head: Boolean) {
        val size = apk.length()
        val headers = "HTTP/1.1 200 OK\r\n" +
            "Content-Type: application/vnd.android.package-archive\r\n" +
            "Content-Disposition: attachment; filename=\"AIR-PTT.apk\"\r\n" +
            "Content-Length: $size\r\n" +
            "Cache-Control: no-store\r\n" +
            "Connection: close\r\n\r\n"
        out.write(headers.toByteArray(Charsets.US_ASCII))
        if (head) {
            out.flush()
            return
        }
        downloadsStarted.incrementAndGet()
        var sent = 0L
        var lastBeat = System.currentTimeMillis()
        apk.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            while (input.read(buf).also { n = it } >= 0) {
                out.write(buf, 0, n)
                // Each pass writes up to 64 KB.
                sent += n
                // Report activity at most once every 5 s while streaming.
                val now = System.currentTimeMillis()
                // Fires only when more than 5 s have passed since the last report, so the idle
                // timer keeps resetting during a long download.
                if (now - lastBeat > 5_000L) {
                    onActivity()
                    lastBeat = now
                }
            }
            out.flush()
            // A client that disconnects makes `write` throw before this line, so it counts as
            // started but not finished.
            if (sent == size) downloadsFinished.incrementAndGet()
        }
        onActivity()
    }

    private fun OutputStream.reply(code: Int, type: String, body: ByteArray, head: Boolean) {
        val reason = when (code) {
            // Any other code, in practice 503, maps to "Service Unavailable".
            200 -> "OK"; 400 -> "Bad Request"; 404 -> "Not Found"; else -> "Service Unavailable"
        }
        val headers = "HTTP/1.1 $code $reason\r\n" +
            "Content-Type: $type\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Cache-Control: no-store\r\n" +
            "Connection: close\r\n\r\n"
        write(headers.toByteArray(Charsets.US_ASCII))
        if (!head) write(body)
        flush()
    }

    /** One header line, or null on EOF with nothing read, or when the line is too long. */
    private fun readLine(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            // At EOF, a partial line without a newline is still returned.
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            if (sb.length >= 4096) return null
            // Each byte becomes one char, so non-ASCII bytes are not decoded as UTF-8.
            sb.append(b.toChar())
        }
    }

    private fun closeQuietly(c: Socket) {
        try { c.close() } catch (e: Exception) { /* ignore */ }
    }
}
