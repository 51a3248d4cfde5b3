/*
 * Runs a Wi-Fi Aware radio that finds nearby phones, brings up a data path to each one, and
 * carries length-prefixed frames over one TCP socket per peer. open() attaches a session, which
 * starts a publish session and a subscribe session. When the subscriber sees a peer's 8-byte id,
 * the phone with the lower id sends a hello and requests a network. The other phone opens a server
 * socket and requests the matching network. Once a socket connects, a byte handshake checks the
 * peer id, then a reader thread and a writer thread move frames. Worker threads and callbacks post
 * their results to the handler, and a housekeeping tick every 5 s times out stalled links and
 * restarts discovery.
 */
package com.quabevel.rptt

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.util.Log

import androidx.annotation.RequiresApi

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Inet6Address
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

import uniffi.ptt_ffi.FfiMeshTarget

/**
 * A second radio for the mesh: Wi-Fi Aware links to nearby phones.
 *
 * ## Shape
 *
 * It reports to a [BleMesh.Listener], the same way BLE does. Its link ids start at [LINK_BASE].
 * Anything that is not inside that range belongs to BLE and is none of our business.
 *
 * The radio only runs while the mesh is open and not in low-power mode.
 *
 * ## Authentication
 *
 * The Wi-Fi data link is encrypted but unauthenticated: every phone uses the same passphrase,
 * and the stream handshake only checks the node id the peer announced.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class WifiAwareMesh(
    private val context: Context,
    private val handler: Handler,
    private val listener: BleMesh.Listener,
    private val myNodeId: ByteArray,
) {
    /** True when this phone has Wi-Fi Aware at all. */
    val supported: Boolean get() = manager != null

    /**
     * Null when isSupported says no. Every start path returns early on a null manager, so an
     * unsupported phone never touches Wi-Fi Aware.
     */
    private val manager: WifiAwareManager? =
        if (isSupported(context)) context.getSystemService(Context.WIFI_AWARE_SERVICE) as WifiAwareManager? else null

    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * opened tracks open()/close(), and lowPower tracks setLowPower(). tryStart, restart and the
     * attach callback all check both flags before they act.
     */
    private var opened = false
    private var lowPower = false

    /**
     * attaching covers the gap between attach() and its callback. Together with session, it stops
     * tryStart from attaching twice.
     */
    private var session: WifiAwareSession? = null
    private var attaching = false

    /** We publish, so we can be reached. We subscribe, so we can reach. Both, at once. */
    private var publish: PublishDiscoverySession? = null
    private var subscribe: SubscribeDiscoverySession? = null

    /**
     * Each new Link takes the next id. Ids start at LINK_BASE, so owns() can tell them apart from
     * BLE's ids.
     */
    private var nextLink = LINK_BASE
    /**
     * Used as the message id for sendMessage and incremented for each hello.
     */
    private var msgCounter = 1

    /**
     * Volatile, so a read on any thread sees the latest value. It only changes through close(),
     * setLowPower() and setStatus().
     */
    @Volatile var status: String = if (manager == null) "Wi-Fi mesh: not supported on this phone" else "Wi-Fi mesh: off"
        private set

    /** Peer id (hex) → link. */
    private val links = HashMap<String, Link>()

    /** Peers whose link failed, and when we may dial them again. */
    private val backoff = HashMap<String, Long>()

    /**
     * Links that are still being set up are left out. Returning a set also collapses two ready
     * links to the same neighbour into one entry.
     */
    fun readyNeighbours(): Set<ULong> = links.values.filter { it.ready }.map { it.neighbour }.toSet()

    /** Ready links as (link id, neighbour, largest frame). */
    fun readyLinks(): List<Triple<Int, ULong, Int>> =
        links.values.filter { it.ready }.map { Triple(it.link, it.neighbour, MAX_FRAME) }

    /** True when [link] is ours, so the engine can route an event to the right radio. */
    fun owns(link: Int): Boolean = link >= LINK_BASE

    /**
     * The order is: mark opened, watch for Wi-Fi Aware state changes, schedule housekeeping, then
     * try to attach. A second call, or a call on an unsupported phone, does nothing.
     */
    fun open() {
        if (opened) return
        if (manager == null) return
        opened = true
        try {
            context.registerReceiver(
                stateReceiver,
                IntentFilter(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED),
            )
        } catch (e: Exception) {
            // Failing to register is only logged. Housekeeping still retries tryStart when there
            // is no session, so the radio can still come up.
            Log.w(TAG, "cannot watch Wi-Fi Aware state: ${e.message}")
        }
        handler.postDelayed(housekeeping, HOUSEKEEPING_MS)
        tryStart()
    }

    /**
     * This undoes open(). Links are dropped without backoff through stopAll, and the status
     * returns to its initial text.
     */
    fun close() {
        if (!opened) return
        opened = false
        handler.removeCallbacks(housekeeping)
        try {
            context.unregisterReceiver(stateReceiver)
        } catch (_: IllegalArgumentException) {
            Log.w(TAG, "receiver not registered")
        }
        stopAll()
        status = if (manager == null) "Wi-Fi mesh: not supported on this phone" else "Wi-Fi mesh: off"
        listener.onMeshStatus()
    }

    /**
     * Pause the radio to save power. The links we have are torn down; when power returns,
     * discovery starts again and rebuilds them.
     */
    fun setLowPower(on: Boolean) {
        // lowPower is recorded even while closed, so a later open() already respects battery-saver
        // mode through tryStart.
        if (lowPower == on) return
        lowPower = on
        if (!opened) return
        if (on) {
            stopAll()
            status = "Wi-Fi mesh: paused (battery saver)"
            listener.onMeshStatus()
        } else {
            tryStart()
        }
    }

    /** Needs a runtime permission the user has to grant. Until they do, we say why. */
    fun hasPermissions(): Boolean {
        // On SDK 33 and up, the NEARBY_WIFI_DEVICES permission is checked. Older versions check
        // ACCESS_FINE_LOCATION instead.
        fun granted(permission: String): Boolean =
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted(Manifest.permission.NEARBY_WIFI_DEVICES)
        } else {
            granted(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // ---- Starting and stopping -------------------------------------------------------------

    private fun tryStart() {
        // The checks run in order: supported, open and not paused, not already attached or
        // attaching, permission granted, Wi-Fi Aware available. Each failed check returns, some
        // after setting a status that explains why.
        val manager = this.manager ?: return
        if (!opened || lowPower) return
        if (session != null || attaching) return

        if (!hasPermissions()) {
            setStatus("Wi-Fi mesh: needs the Nearby devices permission")
            return
        }
        if (!manager.isAvailable) {
            // Wi-Fi can be off by choice. That is not an error, and it is not ours to fix.
            setStatus("Wi-Fi mesh: turn on Wi-Fi")
            return
        }

        // This is set before attach() so that housekeeping or a state change arriving meanwhile
        // cannot start a second attach.
        attaching = true
        setStatus("Wi-Fi mesh: starting")
        try {
            manager.attach(object : AttachCallback() {
                override fun onAttached(s: WifiAwareSession) {
                    attaching = false
                    // The mesh may have been closed or paused while attach was pending. In that
                    // case the new session is closed at once instead of being kept.
                    if (!opened || lowPower) { s.close(); return }
                    session = s
                    startDiscovery(s)
                }

                override fun onAttachFailed() {
                    attaching = false
                    setStatus("Wi-Fi mesh: could not start")
                }

                // When the system ends the session, everything is torn down and a fresh attach is
                // scheduled.
                override fun onAwareSessionTerminated() {
                    restart("session ended")
                }
            }, handler)
        } catch (e: Exception) {
            attaching = false
            Log.w(TAG, "attach: ${e.message}")
            setStatus("Wi-Fi mesh: could not start")
        }
    }

    /**
     * The publish session advertises our 8-byte node id as service-specific info, and it receives
     * hellos. The subscribe session discovers peers and sends hellos. Both sessions use the same
     * service name, so each phone finds the others.
     */
    private fun startDiscovery(s: WifiAwareSession) {
        // Publish: "I am here."
        s.publish(
            PublishConfig.Builder()
                .setServiceName(SERVICE_NAME)
                .setServiceSpecificInfo(myNodeId)
                .build(),
            object : DiscoverySessionCallback() {
                override fun onPublishStarted(p: PublishDiscoverySession) {
                    publish = p
                    updateStatus()
                }

                override fun onMessageReceived(peer: PeerHandle, message: ByteArray) {
                    onHello(peer, message)
                }

                // Clearing the field makes onHello stop answering until a new publish session
                // starts.
                override fun onSessionTerminated() { publish = null }
            },
            handler,
        )

        // Subscribe: "is anyone here?" Two sessions, because we are a peer from both sides.
        s.subscribe(
            SubscribeConfig.Builder().setServiceName(SERVICE_NAME).build(),
            object : DiscoverySessionCallback() {
                override fun onSubscribeStarted(p: SubscribeDiscoverySession) {
                    subscribe = p
                    updateStatus()
                }

                // The info here is the peer's published node id. The filter list is not used.
                override fun onServiceDiscovered(peer: PeerHandle, info: ByteArray?, filter: List<ByteArray>) {
                    onDiscovered(peer, info)
                }

                override fun onSessionTerminated() { subscribe = null }
            },
            handler,
        )
    }

    /**
     * Teardown always happens. The delayed tryStart is skipped if the mesh was closed or paused in
     * the meantime.
     */
    private fun restart(why: String) {
        Log.i(TAG, "restart: $why")
        stopAll()
        if (!opened || lowPower) return
        // Give the stack a moment before starting again.
        handler.postDelayed({ tryStart() }, RESTART_DELAY_MS)
    }

    /**
     * drop() closes every link's resources, and peers that were ready are reported down. Unlike
     * fail, it sets no backoff, so after a restart every peer can be dialled again right away.
     */
    private fun stopAll() {
        for (l in links.values.toList()) drop(l)
        links.clear()
        try { publish?.close() } catch (_: Exception) {}
        try { subscribe?.close() } catch (_: Exception) {}
        try { session?.close() } catch (_: Exception) {}
        publish = null
        subscribe = null
        session = null
        attaching = false
    }

    // ---- Finding and calling ---------------------------------------------------------------

    private fun onDiscovered(peer: PeerHandle, info: ByteArray?) {
        // Discovery info of any length other than 8 bytes is ignored, as is our own id.
        val id = info?.takeIf { it.size == NODE_ID_LEN } ?: return
        if (id.contentEquals(myNodeId)) return
        // The lower id calls. Otherwise two phones see each other, both call, and we have two links.
        if (compareIds(myNodeId, id) >= 0) return
        val key = Util.hex(id)
        if (links.containsKey(key)) return
        // The value is the elapsed-realtime time at which the peer may be dialled again. A peer
        // with no entry counts as 0, which is always in the past.
        val again = backoff[key] ?: 0L
        if (again > SystemClock.elapsedRealtime()) return
        // Four links at most, counting those still being set up.
        if (links.size >= MAX_LINKS) return

        val sub = subscribe ?: return
        // The link is put in the map before the hello goes out. A repeated discovery of the same
        // peer then returns at containsKey instead of sending a second hello.
        val link = Link(id, Role.INITIATOR, nextLink++)
        link.peer = peer
        links[key] = link

        // Say hello with our id, so they open a port for us. The link is not up yet.
        try {
            // The message is the HELLO bytes followed by our 8-byte id. onHello checks exactly
            // that length and prefix.
            sub.sendMessage(peer, msgCounter++, HELLO + myNodeId)
        } catch (e: Exception) {
            fail(link, "hello: ${e.message}")
            return
        }

        // Now ask Android to bring up a link to them. On the other end this returns a port.
        val spec = WifiAwareNetworkSpecifier.Builder(sub, peer)
            .setPskPassphrase(PASSPHRASE)
            .build()
        // The initiator's specifier has no port. It learns the responder's port from
        // WifiAwareNetworkInfo in onCapabilitiesChanged.
        requestNetwork(link, spec)
    }

    private fun onHello(peer: PeerHandle, message: ByteArray) {
        // A message of the wrong length, or one whose prefix differs from HELLO, is silently
        // ignored.
        if (message.size != HELLO.size + NODE_ID_LEN) return
        if (!message.copyOfRange(0, HELLO.size).contentEquals(HELLO)) return
        val peerId = message.copyOfRange(HELLO.size, message.size)
        if (compareIds(peerId, myNodeId) >= 0) return

        val key = Util.hex(peerId)
        // A repeated hello from the same peer replaces its old link. The old link is dropped
        // without backoff.
        links[key]?.let { drop(it) }
        links.remove(key)
        if (links.size >= MAX_LINKS) return
        val pub = publish ?: return

        // Port 0 lets the system pick a free port. That port goes into the specifier, so the
        // initiator learns where to dial.
        val server = try {
            ServerSocket(0)
        } catch (e: IOException) {
            Log.w(TAG, "listen: ${e.message}")
            return
        }
        val link = Link(peerId, Role.RESPONDER, nextLink++)
        link.peer = peer
        link.server = server
        links[key] = link

        val spec = WifiAwareNetworkSpecifier.Builder(pub, peer)
            .setPskPassphrase(PASSPHRASE)
            .setPort(server.localPort)
            .setTransportProtocol(TCP)
            .build()
        requestNetwork(link, spec)

        // accept blocks, so it runs on its own thread. drop() closing the server socket ends the
        // wait.
        Thread({ acceptOn(link, server) }, "aware-accept").start()
    }

    /**
     * The callback is stored on the link so that drop() can unregister it. The timeout passed to
     * requestNetwork makes the system call onUnavailable if no data path appears within 15 s.
     */
    private fun requestNetwork(l: Link, spec: WifiAwareNetworkSpecifier) {
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            .setNetworkSpecifier(spec)
            .build()

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Only the initiator dials. The responder already waits in acceptOn.
                if (l.role != Role.INITIATOR) return
                val info = caps.transportInfo as? WifiAwareNetworkInfo ?: return
                val addr = info.peerIpv6Addr ?: return
                val port = info.port
                // This hops to the handler to check the link state. Capabilities can change many
                // times; socket is only set once the handshake ends, so dialing keeps a dial or
                // handshake already in progress from being started twice.
                handler.post {
                    if (l.closed || l.socket != null || l.dialing) return@post
                    if (port <= 0) return@post
                    l.dialing = true
                    Thread({ connectTo(l, network, addr, port) }, "aware-connect").start()
                }
            }

            override fun onUnavailable() {
                handler.post { fail(l, "no data path") }
            }

            override fun onLost(network: Network) {
                handler.post { fail(l, "data path lost") }
            }
        }
        l.callback = cb
        try {
            // The callbacks are delivered on the same handler that all other link state uses.
            connectivity.requestNetwork(request, cb, handler, CONNECT_TIMEOUT_MS.toInt())
        } catch (e: Exception) {
            l.callback = null
            fail(l, "request: ${e.message}")
        }
    }

    /** The initiator dials the port the responder listens on. */
    private fun connectTo(l: Link, network: Network, addr: Inet6Address, port: Int) {
        try {
            // The socket is created through the network's own factory, so it is bound to the Wi-Fi
            // Aware data path rather than the default network.
            val s = network.socketFactory.createSocket(addr, port)
            runStream(l, s)
        } catch (e: IOException) {
            // If runStream itself fails, it catches its own errors. This catch only sees failures
            // to create the socket.
            handler.post { fail(l, "connect: ${e.message}") }
        }
    }

    private fun acceptOn(l: Link, server: ServerSocket) {
        try {
            // The same 15 s the network request is given.
            server.soTimeout = CONNECT_TIMEOUT_MS.toInt()
            val s = server.accept()
            // Only one connection is taken per link, so the listening socket is closed as soon as
            // it has served.
            try { server.close() } catch (_: IOException) {}
            runStream(l, s)
        } catch (e: IOException) {
            // If drop() closed the server socket, the link is already closed and no second failure
            // is reported.
            handler.post { if (!l.closed) fail(l, "accept: ${e.message}") }
        }
    }

    // ---- The stream ------------------------------------------------------------------------

    /**
     * Run one link. Writing happens on its own thread, because a blocked read should not stop
     * us sending and a blocked write should not stop us hearing.
     */
    private fun runStream(l: Link, s: Socket) {
        // Any IOException, from the handshake, a bad frame or a closed socket, ends up in the
        // catch. That catch closes the socket and fails the link unless it was already dropped.
        try {
            s.tcpNoDelay = true
            s.soTimeout = 0 // the peer goes quiet for long stretches; that is not death
            val input = DataInputStream(s.getInputStream().buffered())
            val output = DataOutputStream(s.getOutputStream().buffered())

            // Who is on the other end. They must be the peer we discovered, or this is
            // someone else's link and we have no business in it.
            output.write(MAGIC)
            output.write(myNodeId)
            output.flush()
            val gotMagic = ByteArray(MAGIC.size)
            input.readFully(gotMagic)
            val gotId = ByteArray(NODE_ID_LEN)
            input.readFully(gotId)
            if (!gotMagic.contentEquals(MAGIC) || !gotId.contentEquals(l.peerId)) {
                throw IOException("wrong peer")
            }

            // The link may have been dropped during the handshake. In that case the socket is
            // closed, and the reader below then fails on it without reporting, because the link is
            // marked closed.
            handler.post {
                if (l.closed) { try { s.close() } catch (_: IOException) {}; return@post }
                l.socket = s
                l.ready = true
                listener.onNeighbourUp(l.link, l.neighbour, MAX_FRAME)
                updateStatus()
            }

            // The writer.
            Thread({ writeLoop(l, output) }, "aware-write").start()

            // The reader.
            while (true) {
                // Each frame is a big-endian unsigned 16-bit length followed by that many bytes. A
                // length of 0, or above 4096, breaks the stream.
                val len = input.readUnsignedShort()
                if (len == 0 || len > MAX_FRAME) throw IOException("bad frame length $len")
                val frame = ByteArray(len)
                input.readFully(frame)
                // Frames are handed to the listener on the handler thread, and only while the link
                // is ready and open.
                handler.post {
                    if (l.ready && !l.closed) listener.onMeshBytes(l.link, l.neighbour, frame)
                }
            }
        } catch (e: IOException) {
            try { s.close() } catch (_: IOException) {}
            handler.post { if (!l.closed) fail(l, "stream: ${e.message}") }
        }
    }

    /**
     * poll waits at most a second, so the loop sees closed within about one second after drop()
     * clears the queue.
     */
    private fun writeLoop(l: Link, output: DataOutputStream) {
        try {
            while (!l.closed) {
                // Frames are written in the same length-prefixed form the reader expects. send()
                // limits frames to 1..4096 bytes, so the length always fits in 16 bits.
                val frame = l.out.poll(1, TimeUnit.SECONDS) ?: continue
                output.writeShort(frame.size)
                output.write(frame)
                // Flush when empty, not per frame: a burst should cost one system call.
                if (l.out.isEmpty()) output.flush()
            }
        } catch (e: IOException) {
            handler.post { if (!l.closed) fail(l, "write: ${e.message}") }
        } catch (_: InterruptedException) {
        }
    }

    /** Queues [bytes] on [link] when [target] includes that link's neighbour. */
    fun send(link: Int, target: FfiMeshTarget, bytes: ByteArray) {
        // Only ready links receive frames. An unknown link id, or a link still being set up, is
        // ignored.
        val l = links.values.firstOrNull { it.link == link && it.ready } ?: return
        when (target) {
            is FfiMeshTarget.One -> if (target.neighbour != l.neighbour) return
            is FfiMeshTarget.AllExcept -> if (target.neighbour == l.neighbour) return
            is FfiMeshTarget.All -> Unit
        }
        if (bytes.isEmpty() || bytes.size > MAX_FRAME) return
        // For example, with 256 frames queued, a queued frame whose third byte is 0x04 is removed
        // first. Frames whose third byte is 0x05 are kept unless every queued frame has bit 0 set,
        // and then the oldest goes.
        if (l.out.size >= MAX_QUEUE) {
            // Queue full: drop the first frame without bit 0 set in its third byte, else the oldest.
            val drop = l.out.firstOrNull { it.size < 3 || (it[2].toInt() and 0x01) == 0 }
            // The queue is trimmed by one frame before the new one is added, so it stays at 256 or
            // fewer.
            if (drop != null) l.out.remove(drop) else l.out.pollFirst()
        }
        l.out.offerLast(bytes)
    }

    /**
     * fail is drop plus bookkeeping. It sets a backoff, removes the link from the map and
     * refreshes the status. For example, a failure at elapsed time 100000 ms blocks redialling
     * until 130000 ms.
     */
    private fun fail(l: Link, why: String) {
        if (l.closed) return
        Log.i(TAG, "link ${l.link} to ${l.key}: $why")
        backoff[l.key] = SystemClock.elapsedRealtime() + RETRY_AFTER_MS
        drop(l)
        links.remove(l.key)
        updateStatus()
    }

    /**
     * Runs once per link, guarded by closed. It clears the queue, closes the socket and server so
     * blocked threads throw, unregisters the network request, and reports down only if the link
     * had been reported up.
     */
    private fun drop(l: Link) {
        if (l.closed) return
        l.closed = true
        val wasReady = l.ready
        l.ready = false
        l.out.clear()
        try { l.socket?.close() } catch (_: IOException) {}
        try { l.server?.close() } catch (_: IOException) {}
        l.callback?.let { cb -> try { connectivity.unregisterNetworkCallback(cb) } catch (_: Exception) {} }
        l.callback = null
        if (wasReady) listener.onNeighbourDown(l.link, l.neighbour)
    }

    // ---- Housekeeping ----------------------------------------------------------------------

    private val housekeeping = object : Runnable {
        // The tick reschedules itself every 5 s while the mesh is open. Once close() sets opened
        // to false, the next tick returns without rescheduling.
        override fun run() {
            if (!opened) return
            val now = SystemClock.elapsedRealtime()
            // A link that has not come up in 15 s is not coming up. Free its slot.
            for (l in links.values.toList()) {
                // Since the check runs every 5 s, a link started at 0 ms that never becomes ready
                // fails at the first tick after 15000 ms, for example at 20000 ms.
                if (!l.ready && now - l.startedAt > CONNECT_TIMEOUT_MS) fail(l, "timed out")
            }
            // This retries after an attach failure, a missing permission or Wi-Fi being off, none
            // of which schedule a retry themselves.
            if (session == null && !attaching) tryStart()
            handler.postDelayed(this, HOUSEKEEPING_MS)
        }
    }

    // ---- Plumbing --------------------------------------------------------------------------

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Any Wi-Fi Aware state broadcast, whether available or not, triggers a full restart.
            // tryStart then checks availability again.
            handler.post {
                if (!opened) return@post
                restart("Wi-Fi Aware state changed")
            }
        }
    }

    /**
     * Without a session, the current status is kept, so text such as "turn on Wi-Fi" is not
     * overwritten. With a session, the status counts ready links, for example "Wi-Fi mesh: 2
     * phones".
     */
    private fun updateStatus() {
        val ready = links.values.count { it.ready }
        setStatus(
            if (session == null) status
            else when (ready) {
                0 -> "Wi-Fi mesh: searching"
                1 -> "Wi-Fi mesh: 1 phone"
                else -> "Wi-Fi mesh: $ready phones"
            },
        )
    }

    private fun setStatus(value: String) {
        // Listeners are only told when the text actually changes.
        if (status == value) return
        status = value
        listener.onMeshStatus()
    }

    /**
     * Compares byte by byte as unsigned values. For example, 0xFF against 0x02 gives 253, where
     * signed bytes would give -1 against 2. If one id is a prefix of the other, the shorter one
     * sorts first.
     */
    private fun compareIds(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val x = a[i].toInt() and 0xff
            val y = b[i].toInt() and 0xff
            if (x != y) return x - y
        }
        return a.size - b.size
    }

    /**
     * One peer connection, from the hello or request through to teardown. The fields are filled in
     * as setup goes on: callback when the network is requested, server for responders, socket
     * after the handshake.
     */
    private inner class Link(
        val peerId: ByteArray,
        val role: Role,
        /** Unique across both radios, so the engine can never confuse two of our links. */
        val link: Int,
    ) {
        /**
         * Volatile because the reader, writer and accept threads read these flags outside the
         * handler thread.
         */
        @Volatile var closed = false
        @Volatile var ready = false
        var peer: PeerHandle? = null
        var callback: ConnectivityManager.NetworkCallback? = null
        var socket: Socket? = null
        /** Set on the handler once the initiator starts dialling; a failed dial drops the link. */
        var dialing = false
        var server: ServerSocket? = null
        val neighbour = Util.fnv64(peerId)
        val key = Util.hex(peerId)
        /**
         * Creation time, which housekeeping uses to time out links that never become ready.
         */
        val startedAt = SystemClock.elapsedRealtime()
        /**
         * Outgoing frames. send() adds to it and the writer thread takes from it.
         */
        val out = LinkedBlockingDeque<ByteArray>()
    }

    private enum class Role { INITIATOR, RESPONDER }

    companion object {
        private const val TAG = "WifiAwareMesh"

        const val SERVICE_NAME = "rptt-mesh-v1"
        private val HELLO = "RPTT1H".toByteArray()
        private val MAGIC = "RPTT1S".toByteArray()

        /**
         * Also the largest value the 16-bit length prefix is allowed to carry.
         */
        const val MAX_FRAME = 4096
        private const val MAX_LINKS = 4
        private const val NODE_ID_LEN = 8
        private const val MAX_QUEUE = 256
        /**
         * The IP protocol number for TCP, passed to setTransportProtocol on the responder's
         * specifier.
         */
        private const val TCP = 6
        private const val HOUSEKEEPING_MS = 5_000L
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val RESTART_DELAY_MS = 3_000L
        private const val RETRY_AFTER_MS = 30_000L

        // The same on every phone, so it encrypts the data path but proves nothing.
        private const val PASSPHRASE = "rptt-mesh-v1-link-not-secret"

        /** Real ids never get anywhere near this. Anything below it is BLE's. */
        const val LINK_BASE = 0x1000_0000

        /**
         * Wi-Fi Aware data paths need Android Q and up, and the device must report the Wi-Fi Aware
         * feature.
         */
        fun isSupported(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
            return context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)
        }
    }
}
