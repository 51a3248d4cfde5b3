/*
 * STAND-IN SERVER. One small program that stands in for the app's relay, organisation, update and
 * map servers, for tests and the README's start. It is not the real service: no accounts, no
 * security, everything in memory. It listens on 127.0.0.1 only, HTTP and WebSocket on one port
 * (okhttp's MockWebServer serves both), and the relay's UDP ingress on the same port number.
 *
 * Start as a process:
 *   java -cp <test class path> stubs.server.StubServer PORT ORG_JSON [--apk FILE]
 *        [--version-code N] [--version-name NAME] [--maps DIR] [--paused]
 *   PORT 0 picks a free port; the first line printed names the relay URL and the HTTP base.
 * Start in-process (tests):
 *   val s = StubServer(orgFile = File("stubs/server/org.json"), apk = ..., mapsDir = ...).start()
 *   s.port, s.relayUrl ("ws://127.0.0.1:<port>/v1/ws"), s.httpBase ("http://127.0.0.1:<port>"),
 *   s.org (invites, approvals, frames pushed to devices, the log of what devices sent), s.stop().
 *
 * Relay, WebSocket at /v1/ws: one binary message each way per frame, u8 kind then fields, each
 * field u16 big-endian length + bytes (text as UTF-8). Ids are lowercase hex text (the form org.json
 * and the organisation's JSON use); payloads are opaque bytes.
 *   1 HELLO(device id, display name)  first frame after open; others before it are ignored
 *   2 JOIN(group id) · 3 LEAVE(group id)
 *   4 GROUP(group id, payload)   forwarded as is to every other client that joined the group
 *                                (the sender must have joined it)
 *   5 PEER(device id, payload)   to that device, which receives PEER(sender id, payload)
 *   6 DEVICE(json)               DeviceOps JSON between a client and the organisation (Org.kt)
 *   7 ERROR(code)                from the server only
 * Relay, UDP ingress at 127.0.0.1 and the same port number: one frame per datagram, same format.
 *   HELLO(device id)             names the sender: the ingress keeps its address and answers HELLO(device id)
 *   GROUP(group id, payload)     from a registered address, routed as on the WebSocket (the same joins
 *                                and free-tier rules): a datagram to members with an address, the
 *                                WebSocket to the others. relay.datagrams counts them by sender.
 * Enrollment: DEVICE frames between the native core and the organisation (link, enroll,
 *   enrolled, enroll_refused, pending, approved, revoked), defined once in Org.kt's top comment with
 *   every DeviceOps frame answered; the core stand-in's side is stubs/ptt_ffi/src/org.rs.
 * Free tier (unpaid): ERROR("ChannelFull") to a sixth member joining a group, ERROR("TooManyChannels")
 * to a client's fourth group (the join is refused in both cases), and, when started paused,
 * ERROR("FreeTierPaused") after every HELLO and for every join. The organisation's own channels
 * (org.json "channels") are paid: no limits there.
 *
 * HTTP:
 *   GET /api/v1/app/android/latest  {versionCode, versionName, sha256, size, url} of the APK given, else 404
 *   GET /download/AIR-PTT.apk       that APK
 *   GET /maps/index.json            DIR/index.json if there is one, else {packs:[...]} made from
 *                                   the .pmtiles files in DIR (world bbox, maxzoom 14, version = file time)
 *   GET /maps/<file>                DIR/<file>; a single "Range: bytes=a-b" gets a 206
 */
package stubs.server

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    orgFile: File? = null,
    private val apk: File? = null,
    private val versionCode: Long = 2,
    private val versionName: String = "1.1",
    private val mapsDir: File? = null,
    paused: Boolean = false,
) {
    private val lock = Any()
    private val web = MockWebServer()
    val org: Org = Org(orgFile?.let { JSONObject(it.readText()) } ?: JSONObject(), lock,
        { relayUrl }, { httpBase }, { hex, json -> relay.sendDevice(hex, json) })
    val relay: Relay = Relay(lock, paused, org)

    val port: Int get() = web.port
    val relayUrl: String get() = "ws://127.0.0.1:$port$RELAY_PATH"
    val httpBase: String get() = "http://127.0.0.1:$port"

    /** Binds 127.0.0.1:[port] (0 = a free one) and serves until [stop]. */
    fun start(port: Int = 0): StubServer {
        quiet.level = Level.WARNING
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                serve(request)
            } catch (e: Exception) {
                MockResponse().setResponseCode(500).setBody("${e.message}\n")
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
        relay.startUdp(web.port)
        return this
    }

    fun stop() {
        relay.closeAll()
        web.shutdown()
    }

    private fun serve(r: RecordedRequest): MockResponse {
        val path = r.requestUrl?.encodedPath ?: "/"
        if (path == RELAY_PATH) {
            return if (r.getHeader("Upgrade").equals("websocket", ignoreCase = true))
                MockResponse().withWebSocketUpgrade(relay.newConnection())
            else MockResponse().setResponseCode(426).setBody("WebSocket only\n")
        }
        if (r.method != "GET") return MockResponse().setResponseCode(405)
        val maps = mapsDir
        return when {
            path == "/api/v1/app/android/latest" && apk?.isFile == true -> json(JSONObject()
                .put("versionCode", versionCode).put("versionName", versionName)
                .put("sha256", sha256(apk)).put("size", apk.length())
                .put("url", "http://${r.getHeader("Host") ?: "127.0.0.1:$port"}/download/AIR-PTT.apk"))
            path == "/download/AIR-PTT.apk" && apk?.isFile == true ->
                file(apk, "application/vnd.android.package-archive", null)
            path == "/maps/index.json" && maps != null -> {
                val index = File(maps, "index.json")
                if (index.isFile) file(index, "application/json", null) else json(mapsIndex(maps))
            }
            path.startsWith("/maps/") && maps != null && SAFE_NAME.matches(path.removePrefix("/maps/")) &&
                File(maps, path.removePrefix("/maps/")).isFile ->
                file(File(maps, path.removePrefix("/maps/")), "application/octet-stream", r.getHeader("Range"))
            else -> MockResponse().setResponseCode(404).setBody("not found\n")
        }
    }

    private fun mapsIndex(dir: File): JSONObject {
        val packs = JSONArray()
        dir.listFiles { f -> f.isFile && f.name.endsWith(".pmtiles") }?.sortedBy { it.name }?.forEach { f ->
            packs.put(JSONObject().put("file", f.name).put("name", f.name.removeSuffix(".pmtiles"))
                .put("bbox", JSONArray(listOf(-180, -85, 180, 85))).put("maxzoom", 14)
                .put("version", f.lastModified().toString()).put("bytes", f.length()))
        }
        return JSONObject().put("packs", packs)
    }

    private fun json(o: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun file(f: File, type: String, range: String?): MockResponse {
        val bytes = f.readBytes()
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        val from = m?.groupValues?.get(1)?.toLongOrNull()
        if (m == null || from == null) return MockResponse().setHeader("Content-Type", type)
            .setHeader("Accept-Ranges", "bytes").setBody(Buffer().write(bytes))
        val to = (m.groupValues[2].toLongOrNull() ?: (bytes.size - 1L)).coerceAtMost(bytes.size - 1L)
        if (from > to) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
        return MockResponse().setResponseCode(206).setHeader("Content-Type", type)
            .setHeader("Content-Range", "bytes $from-$to/${bytes.size}")
            .setBody(Buffer().write(bytes, from.toInt(), (to - from + 1).toInt()))
    }

    private fun sha256(f: File): String =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    companion object {
        const val RELAY_PATH = "/v1/ws"
        private val SAFE_NAME = Regex("^[a-z0-9][a-z0-9-]{0,39}\\.pmtiles$")
        /** Held so the logger keeps its level: MockWebServer logs every request at INFO. */
        private val quiet: Logger = Logger.getLogger(MockWebServer::class.java.name)

        @JvmStatic
        fun main(args: Array<String>) {
            val usage = "usage: StubServer PORT ORG_JSON [--apk FILE] [--version-code N] " +
                "[--version-name NAME] [--maps DIR] [--paused]"
            if (args.size < 2) { System.err.println(usage); kotlin.system.exitProcess(2) }
            val opt = HashMap<String, String>()
            var i = 2
            while (i < args.size) {
                when (val a = args[i]) {
                    "--paused" -> opt[a] = "1"
                    "--apk", "--version-code", "--version-name", "--maps" ->
                        opt[a] = args.getOrNull(++i) ?: run { System.err.println(usage); kotlin.system.exitProcess(2) }
                    else -> { System.err.println(usage); kotlin.system.exitProcess(2) }
                }
                i++
            }
            val s = StubServer(
                orgFile = File(args[1]),
                apk = opt["--apk"]?.let(::File),
                versionCode = opt["--version-code"]?.toLong() ?: 2,
                versionName = opt["--version-name"] ?: "1.1",
                mapsDir = opt["--maps"]?.let(::File),
                paused = "--paused" in opt,
            ).start(args[0].toInt())
            Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
            println("stand-in server: relay ${s.relayUrl} · http ${s.httpBase}")
            System.out.flush()
            Thread.currentThread().join()
        }
    }
}
