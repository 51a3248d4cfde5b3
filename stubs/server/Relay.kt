/*
 * STAND-IN relay (see StubServer.kt for the frame format): routes HELLO / JOIN / LEAVE / GROUP /
 * PEER frames between WebSocket clients, answers as the free tier, and hands DEVICE frames to the
 * organisation stand-in. Its UDP ingress learns a device's address from a HELLO datagram and routes
 * GROUP datagrams by the same joins. All state is guarded by the one lock the server shares with Org.
 */
package stubs.server

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class Relay(private val lock: Any, private val paused: Boolean, private val org: Org) {

    /** One open WebSocket; [hex] and [name] come with its HELLO. */
    class Client(val ws: WebSocket) {
        var hex: String? = null
        var id = ByteArray(0)
        var name = ""
        val groups = HashSet<String>()
    }

    private val clients = LinkedHashSet<Client>()
    private val groups = HashMap<String, LinkedHashSet<Client>>()   // group hex -> members
    private val byDevice = HashMap<String, Client>()                // device hex -> latest client
    private val udpAddress = HashMap<String, SocketAddress>()        // device hex -> its UDP address
    private var udp: DatagramSocket? = null
    /** GROUP datagrams received, by sender device hex. */
    val datagrams = ConcurrentHashMap<String, Int>()

    fun newConnection(): WebSocketListener = object : WebSocketListener() {
        private var client: Client? = null
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { client = Client(webSocket).also { clients.add(it) } }
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            try {
                synchronized(lock) { client?.let { onFrame(it, bytes.toByteArray()) } }
            } catch (e: Exception) {
                System.err.println("stand-in relay: frame dropped: $e")
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { gone() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { gone() }
        private fun gone() { synchronized(lock) { client?.let { drop(it) } } }
    }

    /** Sends a DEVICE frame to the device's connection; false when it is not connected. */
    fun sendDevice(hex: String, json: String): Boolean =
        byDevice[hex]?.let { send(it, DEVICE, json.toByteArray()) } ?: false

    fun closeAll() = synchronized(lock) {
        clients.toList().forEach { it.ws.close(1001, null); drop(it) }
        udp?.close()
    }

    /** Opens the UDP ingress on 127.0.0.1:[port] and serves it on a daemon thread until [closeAll]. */
    fun startUdp(port: Int) {
        val s = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)).also { udp = it }
        Thread({
            val buf = ByteArray(65_535)
            while (!s.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (e: IOException) { continue }
                try {
                    synchronized(lock) { onDatagram(buf.copyOf(p.length), p.socketAddress) }
                } catch (e: Exception) {
                    System.err.println("stand-in relay: datagram dropped: $e")
                }
            }
        }, "stand-in-udp").apply { isDaemon = true; start() }
    }

    /** HELLO(device id) registers the sender's address and is answered with the same; GROUP is routed. */
    private fun onDatagram(bytes: ByteArray, from: SocketAddress) {
        val (kind, f) = decode(bytes) ?: return
        when (kind) {
            HELLO -> if (f.isNotEmpty()) {
                udpAddress[hex(f[0])] = from
                val answer = encode(HELLO, f[0]).toByteArray()
                udp?.send(DatagramPacket(answer, answer.size, from))
            }
            GROUP -> if (f.size >= 2) {
                val dev = udpAddress.entries.firstOrNull { it.value == from }?.key ?: return
                val c = byDevice[dev] ?: return
                datagrams.merge(dev, 1, Int::plus)
                toGroup(c, hex(f[0]), bytes, true)
            }
        }
    }

    private fun drop(c: Client) {
        clients.remove(c)
        for (g in c.groups) groups[g]?.let { it.remove(c); if (it.isEmpty()) groups.remove(g) }
        c.groups.clear()
        if (c.hex != null && byDevice[c.hex] === c) byDevice.remove(c.hex)
    }

    private fun onFrame(c: Client, bytes: ByteArray) {
        val (kind, f) = decode(bytes) ?: return
        if (c.hex == null && kind != HELLO) return
        when (kind) {
            HELLO -> if (f.size >= 2) {
                c.hex?.let { if (byDevice[it] === c) byDevice.remove(it) }
                c.id = f[0]; c.hex = hex(f[0]); c.name = String(f[1], Charsets.UTF_8)
                byDevice[c.hex!!] = c
                if (paused) error(c, "FreeTierPaused")
            }
            JOIN -> if (f.isNotEmpty()) join(c, hex(f[0]))
            LEAVE -> if (f.isNotEmpty()) {
                val g = hex(f[0])
                c.groups.remove(g)
                groups[g]?.let { it.remove(c); if (it.isEmpty()) groups.remove(g) }
            }
            GROUP -> if (f.size >= 2) toGroup(c, hex(f[0]), bytes, false)
            PEER -> if (f.size >= 2) byDevice[hex(f[0])]?.let { send(it, PEER, c.id, f[1]) }
            DEVICE -> if (f.isNotEmpty()) org.onFrame(c.hex!!, c.name, String(f[0], Charsets.UTF_8))
        }
    }

    /**
     * A GROUP frame from [c] goes as is to every other member of a group it joined; a [datagram]
     * goes as one to members with a UDP address, on the WebSocket to the others.
     */
    private fun toGroup(c: Client, g: String, bytes: ByteArray, datagram: Boolean) {
        if (g !in c.groups) return
        for (m in groups[g].orEmpty()) if (m !== c) {
            val to = if (datagram) udpAddress[m.hex] else null
            if (to != null) udp?.send(DatagramPacket(bytes, bytes.size, to)) else m.ws.send(bytes.toByteString())
        }
    }

    private fun join(c: Client, g: String) {
        if (g in c.groups) return
        if (!org.isChannel(g)) {
            val refusal = when {
                paused -> "FreeTierPaused"
                (groups[g]?.size ?: 0) >= MAX_MEMBERS -> "ChannelFull"
                c.groups.count { !org.isChannel(it) } >= MAX_GROUPS -> "TooManyChannels"
                else -> null
            }
            if (refusal != null) { error(c, refusal); return }
        }
        c.groups.add(g)
        groups.getOrPut(g) { LinkedHashSet() }.add(c)
    }

    private fun error(c: Client, code: String) = send(c, ERROR, code.toByteArray())

    private fun send(c: Client, kind: Int, vararg fields: ByteArray): Boolean = c.ws.send(encode(kind, *fields))

    companion object {
        const val HELLO = 1
        const val JOIN = 2
        const val LEAVE = 3
        const val GROUP = 4
        const val PEER = 5
        const val DEVICE = 6
        const val ERROR = 7
        const val MAX_MEMBERS = 5
        const val MAX_GROUPS = 3

        fun encode(kind: Int, vararg fields: ByteArray): ByteString {
            val out = ByteArrayOutputStream()
            out.write(kind)
            for (f in fields) {
                require(f.size <= 0xFFFF) { "relay field over 65535 bytes" }
                out.write(f.size shr 8); out.write(f.size and 0xFF); out.write(f)
            }
            return out.toByteArray().toByteString()
        }

        /** (kind, fields), or null when a field runs past the end. */
        fun decode(b: ByteArray): Pair<Int, List<ByteArray>>? {
            if (b.isEmpty()) return null
            val fields = ArrayList<ByteArray>()
            var i = 1
            while (i < b.size) {
                if (i + 2 > b.size) return null
                val n = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
                if (i + 2 + n > b.size) return null
                fields.add(b.copyOfRange(i + 2, i + 2 + n))
                i += 2 + n
            }
            return (b[0].toInt() and 0xFF) to fields
        }

        /** The key of a device or group id field: the core sends ids as lowercase hex text, the form org.json uses. */
        fun hex(b: ByteArray): String = String(b, Charsets.UTF_8).lowercase()
    }
}
