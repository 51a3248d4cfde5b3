/*
 * Shows an offline map in a WebView whose page, scripts and map pack bytes are all answered
 * locally by the Client interceptor instead of coming from the network. Once the bound PttService
 * connects, onUiChanged turns its positions and alerts into a JSON point list for the page, and
 * checkPacks shows the best local pack and, once per screen, asks the group's map servers for a
 * newer one. Network and disk work runs on the single io thread, and results are posted back to
 * the main handler. Calls into the page wait for pageReady; onPageFinished then replays the
 * remembered pack and points.
 */
package com.quabevel.rptt

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.quabevel.rptt.ui.AirDialog
import com.quabevel.rptt.ui.Theme
import com.quabevel.rptt.ui.dp
import com.quabevel.rptt.ui.fl
import com.quabevel.rptt.ui.linear
import com.quabevel.rptt.ui.lp
import com.quabevel.rptt.ui.m
import com.quabevel.rptt.ui.roundIconButton
import com.quabevel.rptt.ui.setVisible
import com.quabevel.rptt.ui.shape
import com.quabevel.rptt.ui.tv
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The offline map screen. Leaflet + protomaps-leaflet run in a WebView with file and content
 * access turned off; the page, its scripts and the map packs are served from a local origin
 * that is answered here.
 */
class MapActivity : Activity(), PttService.UiListener {

    private lateinit var web: WebView
    private lateinit var status: TextView
    private lateinit var packs: MapPacks
    /**
     * Null while unbound, so every reader treats null as "no data yet" and returns early or falls
     * back.
     */
    private var service: PttService? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so the index fetch, prune and download run one at a time in the order
     * they were queued.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Set only by onPageFinished; until then showPack just remembers its pack and onUiChanged
     * sends nothing to the page.
     */
    private var pageReady = false
    private var shownPack: MapPacks.Pack? = null
    /** Set once a server listing has been asked for, so we ask once per screen, not per GPS tick. */
    private var checked = false

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The binder is assumed to be PttService's own LocalBinder, since the service runs in
            // this process.
            service = (binder as PttService.LocalBinder).getService()
            service?.addListener(this@MapActivity)
            // Points are pushed first, then packs are checked; both read the service's uiState, so
            // they must wait for this callback.
            onUiChanged()
            // checked survives onStop/onStart rebinding, so a second connection in the same
            // activity does not ask the servers again.
            checkPacks()
        }
        override fun onServiceDisconnected(name: ComponentName) { service = null }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        packs = MapPacks(this)
        val rootView = FrameLayout(this).apply { setBackgroundColor(Theme.bg) }

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.setGeolocationEnabled(false)
            setBackgroundColor(Theme.bg)
            webViewClient = Client()
        }
        rootView.addView(web, fl(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val top = linear(this, vertical = false).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        top.addView(roundIconButton(R.drawable.ic_chevron_left, 48, contentDescription = "Back") { finish() },
            lp(dp(48), dp(48)))

        status = tv("", 14f, Theme.text).apply {
            setPadding(dp(12), dp(8), dp(12), dp(8))
            // Dark rounded backing for the status text so it reads over the map; hidden until
            // showStatus gets text.
            background = shape(0xE60E1820.toInt(), 6f)
            visibility = android.view.View.GONE
        }
        top.addView(status, m(
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), dp(10), 0, 0, 0
        ))
        rootView.addView(top, fl(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.TOP })

        setContentView(rootView)
        // Loaded from the fake origin, so the request goes through shouldInterceptRequest and is
        // served from the app's assets.
        web.loadUrl("$ORIGIN/map.html")
    }

    override fun onStart() {
        super.onStart()
        bindService(Intent(this, PttService::class.java), conn, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        service?.removeListener(this)
        // Unbinding when the bind never took effect throws IllegalArgumentException, which is
        // ignored here.
        try { unbindService(conn) } catch (_: IllegalArgumentException) {}
        service = null
        super.onStop()
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running download; its catch may still post to the main thread
        // after this.
        io.shutdownNow()
        web.destroy()
        super.onDestroy()
    }

    private fun showStatus(text: String?) {
        status.text = text.orEmpty()
        status.setVisible(!text.isNullOrEmpty())
    }

    override fun onUiChanged() {
        // With no service or no uiState there is nothing to draw, and the last sent points stay on
        // the page.
        val ui = service?.uiState ?: return
        val points = JSONArray()
        ui.myPos?.let { points.put(point("me", it.lat, it.lon, "Me", "me", it.tsMs)) }
        ui.memberPos.forEach { (key, p) ->
            points.put(point(key, p.lat, p.lon, p.name, "member", p.tsMs))
        }
        // Unacknowledged SOS alerts that carry a location.
        ui.sosAlerts.forEach { a ->
            val loc = a.location ?: return@forEach
            if (a.acked) return@forEach
            // The SOS location is stored scaled, so it is divided by 1e7 to match the other
            // points, e.g. 473000000 becomes 47.3.
            points.put(point("sos-${a.sosId}", loc.latE7 / 1e7, loc.lonE7 / 1e7, a.fromName, "sos", a.receivedMs))
        }
        // A place passed in by the caller is drawn as a task.
        if (intent.hasExtra(EXTRA_LAT)) {
            // A missing longitude extra falls back to 0.0, since only the latitude extra is
            // checked.
            points.put(point("task", intent.getDoubleExtra(EXTRA_LAT, 0.0), intent.getDoubleExtra(EXTRA_LON, 0.0),
                intent.getStringExtra(EXTRA_LABEL) ?: "Task", "task", 0))
        }
        val json = points.toString()
        // Comparing the whole JSON string means an unchanged set of points, such as a repeat tick,
        // causes no JavaScript call.
        if (json != lastPoints && pageReady) {
            lastPoints = json
            // The window.airMap guard makes the call do nothing if the page script has not defined
            // airMap.
            web.evaluateJavascript("window.airMap && airMap.setPoints($json)", null)
            // With no pack shown yet, try again now that a position may make the area known.
            if (shownPack == null && checked) pickLocal()
        }
    }

    /**
     * Reset to empty in onPageFinished so a freshly loaded page always gets the current points,
     * even if they are unchanged.
     */
    private var lastPoints = ""

    private fun point(key: String, lat: Double, lon: Double, name: String, kind: String, ts: Long) =
        JSONObject().put("id", key).put("lat", lat).put("lon", lon)
            .put("name", name).put("kind", kind).put("tsMs", ts)

    /** The position to fit the map around: a task's own, else mine, else the freshest member's. */
    private fun focus(): Pair<Double, Double>? {
        // The caller's task place wins over any live position, whether or not the service is
        // bound.
        if (intent.hasExtra(EXTRA_LAT)) {
            return intent.getDoubleExtra(EXTRA_LAT, 0.0) to intent.getDoubleExtra(EXTRA_LON, 0.0)
        }
        val ui = service?.uiState ?: return null
        ui.myPos?.let { return it.lat to it.lon }
        // Among members the one with the greatest tsMs is chosen; an empty map gives null.
        return ui.memberPos.values.maxByOrNull { it.tsMs }?.let { it.lat to it.lon }
    }

    private fun best(list: List<MapPacks.Pack>): MapPacks.Pack? {
        val f = focus()
        // With a focus of 47.3, 8.5, the first pack whose contains() accepts it is chosen; if none
        // does, or there is no focus, the first pack in the list is used.
        return (if (f != null) list.firstOrNull { it.contains(f.first, f.second) } else null)
            ?: list.firstOrNull()
    }

    private fun showPack(p: MapPacks.Pack?) {
        shownPack = p
        // shownPack is stored even before the page is ready, so onPageFinished can pass it on
        // later.
        if (!pageReady) return
        // A null pack is sent as the JavaScript literal null so the page can clear its layer.
        val arg = if (p == null) "null" else JSONObject()
            .put("url", "$ORIGIN/pack/${p.file}").put("name", p.name).put("maxzoom", p.maxzoom)
            .put("bbox", JSONArray().put(p.bbox[0]).put(p.bbox[1]).put(p.bbox[2]).put(p.bbox[3]))
            .toString()
        web.evaluateJavascript("window.airMap && airMap.setPack($arg)", null)
    }

    /**
     * Called from checkPacks and again from onUiChanged while nothing is shown, because a new
     * position may now fall inside a local pack.
     */
    private fun pickLocal() {
        val p = best(packs.local())
        // Keep the current map when this group has no pack at all rather than blanking it.
        if (p != null || shownPack == null) showPack(p)
    }

    /** Ask the group's server what maps it offers, off the main thread, once per screen. */
    private fun checkPacks() {
        if (checked) return
        checked = true
        pickLocal()
        // With no servers known, only local packs can be used and no network work is queued.
        val servers = service?.uiState?.mapServers ?: emptyList()
        if (servers.isEmpty()) {
            if (shownPack == null) showStatus("No offline map on this phone yet.")
            return
        }
        io.execute {
            val list = packs.fetchIndex(servers)
            main.post {
                // The fetch can finish after the screen closed, so the result is dropped then.
                if (isFinishing) return@post
                // A null list stands for a failed fetch, unlike an empty list, which means the
                // servers answered with no packs.
                if (list == null) {
                    if (shownPack == null) showStatus("No internet and no offline map on this phone yet.")
                    return@post
                }
                if (list.isEmpty()) {
                    if (shownPack == null) showStatus("Your organization has no offline map yet.")
                    return@post
                }
                // Tidy in the background.
                io.execute { packs.prune(list) }
                val p = best(list) ?: return@post
                val have = packs.local().firstOrNull { it.name == p.name }
                // A local copy with the same name and version means nothing new to offer; a
                // different version makes this an update prompt.
                if (have != null && have.version == p.version) return@post
                offerDownload(servers, p, update = have != null)
            }
        }
    }

    private fun offerDownload(servers: List<String>, p: MapPacks.Pack, update: Boolean) {
        // Rounds the size to whole megabytes: 3,000,000 bytes gives 3,524,287 / 1,048,576 = 3 MB,
        // and packs under 512 KiB show as 0.
        val mb = (p.bytes + 524_287) / 1_048_576
        AirDialog(this)
            .title(if (update) "Update offline map?" else "Download offline map?")
            .message("\"${p.name}\" ($mb MB). " +
                "It shows streets when there is no internet. Use Wi-Fi if your data plan is small.")
            .negative("Not now")
            .positive("Download") { download(servers, p) }
            .show()
    }

    private fun download(servers: List<String>, p: MapPacks.Pack) {
        showStatus("Downloading map… 0%")
        io.execute {
            try {
                // The progress callback runs on the io thread, so each percentage is posted to the
                // main thread before touching the view.
                packs.download(servers, p) { pct ->
                    main.post { showStatus("Downloading map… $pct%") }
                }
                main.post {
                    showStatus(null)
                    // The server's pack entry is shown directly; its file name is what the page
                    // then asks for under /pack/.
                    showPack(p)
                }
            } catch (e: Exception) {
                Log.w(TAG, "map download: ${e.message}")
                main.post { showStatus("The map download failed. Try again later.") }
            }
        }
    }

    /**
     * Every request the page makes goes through this client, which also marks the page as ready.
     */
    private inner class Client : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            pageReady = true
            // Replays whatever showPack recorded while the page was still loading.
            showPack(shownPack)
            lastPoints = ""
            onUiChanged()
        }

        /** Requests to the local origin are answered here: a fixed asset list, or one pack's bytes. */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url
            // Only https requests to HOST are answered here; any other request returns null and is
            // left to the WebView.
            if (url.scheme != "https" || url.host != HOST) return null
            val path = url.path ?: return notFound()

            if (path.startsWith("/pack/")) {
                val name = path.removePrefix("/pack/")
                // A fixed shape, so a crafted URL cannot name a path outside the tile directory.
                if (!Regex("^[a-z0-9][a-z0-9-]{0,39}\\.pmtiles$").matches(name)) return notFound()
                val f = File(packs.dir, name)
                if (!f.isFile) return notFound()
                // The Range header is looked up in both spellings because the header map's key
                // case is not fixed.
                return range(f, request.requestHeaders["Range"] ?: request.requestHeaders["range"])
            }

            val rel = path.removePrefix("/")
            // Any path not listed in ASSETS gets a 404 before the asset store is touched.
            val type = ASSETS[rel] ?: return notFound()
            return try {
                WebResourceResponse(type, "utf-8", assets.open(rel))
            } catch (e: Exception) {
                notFound()
            }
        }

        /** Nothing else is ever followed. */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
    }

    /** Serve a pack whole, or the byte range the header asks for. */
    private fun range(f: File, header: String?): WebResourceResponse {
        val size = f.length()
        // Only the "bytes=start-end" or "bytes=start-" forms match; a suffix form like
        // "bytes=-500" does not match, so the whole file is sent.
        val m = if (header != null) Regex("bytes=(\\d+)-(\\d*)").find(header) else null
        if (m == null) {
            // The whole file is streamed rather than read into memory.
            return WebResourceResponse("application/octet-stream", null, 200, "OK",
                mapOf("Content-Length" to size.toString(), "Accept-Ranges" to "bytes"),
                FileInputStream(f))
        }
        val start = m.groupValues[1].toLong()
        // An open or too-large end is clamped to the last byte: on a 1000-byte file,
        // "bytes=100-5000" gives 100..999.
        val end = (m.groupValues[2].toLongOrNull() ?: (size - 1)).coerceAtMost(size - 1)
        // A start at or past the end of the file, e.g. "bytes=1000-" on 1000 bytes, gets 416 with
        // the total size.
        if (start > end || start >= size) {
            return WebResourceResponse("text/plain", null, 416, "Range Not Satisfiable",
                mapOf("Content-Range" to "bytes */$size"), ByteArrayInputStream(ByteArray(0)))
        }
        // The length counts both ends, so 100..999 gives 900 bytes, read into memory in one piece.
        val len = (end - start + 1).toInt()
        val buf = ByteArray(len)
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            raf.readFully(buf)
        }
        return WebResourceResponse("application/octet-stream", null, 206, "Partial Content",
            mapOf(
                "Content-Range" to "bytes $start-$end/$size",
                "Content-Length" to len.toString(),
                "Accept-Ranges" to "bytes",
            ), ByteArrayInputStream(buf))
    }

    /**
     * An empty 404 body, used for every refused or missing path on the local origin.
     */
    private fun notFound() =
        WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    companion object {
        private const val TAG = "MapActivity"
        // Requests to this host never reach the network, because the interceptor answers every
        // path on it, with a 404 at worst.
        private const val HOST = "airmap.local"
        private const val ORIGIN = "https://$HOST"

        // The presence of the latitude extra alone turns on both the task point and the task
        // focus.
        const val EXTRA_LAT = "lat"
        const val EXTRA_LON = "lon"
        const val EXTRA_LABEL = "label"

        /** Everything the page may load, by path. A lookup table, so nothing else is reachable. */
        private val ASSETS = mapOf(
            "map.html" to "text/html",
            "map.js" to "text/javascript",
            "map.css" to "text/css",
            "leaflet.js" to "text/javascript",
            "leaflet.css" to "text/css",
            "protomaps-leaflet.js" to "text/javascript",
        )
    }
}
