package com.quabevel.rptt

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import uniffi.ptt_ffi.FfiLocation
import uniffi.ptt_ffi.FfiRelayStatus

/** J21: the map page gets the points and the pack; the map server's packs are listed, updated and pruned. */
@RunWith(RobolectricTestRunner::class)
class MapActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val served = File(createTempDir("maps"), "city.pmtiles").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
    private val server = StubServer(mapsDir = served.parentFile).start()
    private lateinit var controller: ServiceController<PttService>

    @After
    fun stop() {
        controller.destroy()
        server.stop()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun request(path: String, range: String? = null) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://airmap.local$path")
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = range?.let { mapOf("Range" to it) } ?: emptyMap()
    }

    /** A pack installed earlier, as its sidecar and file. */
    private fun installed(name: String, version: String) {
        val dir = File(app.filesDir, "maps").apply { mkdirs() }
        File(dir, "$name.pmtiles").writeBytes(ByteArray(10))
        File(dir, "$name.json").writeText(JSONObject().put("name", name).put("file", "$name.pmtiles").put("version", version)
            .put("bbox", JSONArray(listOf(-180, -85, 180, 85))).toString())
    }

    @Test
    fun showsThePointsAndUpdatesThePackFromTheMapServer() {
        installed("city", "1")
        installed("old", "1")
        controller = Robolectric.buildService(PttService::class.java).create()
        val service = controller.get()
        await("core") { service.core != null }
        shadowOf(Looper.getMainLooper()).idle()
        // The service does not fill positions, alerts and map servers yet: the test gives its state.
        val sos = { id: UInt, acked: Boolean -> SosAlert(ByteArray(4), id, "Ana", "00", 5, FfiLocation(473_700_000, 85_400_000, 5u), null).also { it.acked = acked } }
        PttService::class.java.getDeclaredField("uiState").apply { isAccessible = true }.set(service, UiState(
            ready = true, name = "Me", fingerprint = "", groups = emptyList(), activeHex = null,
            relayStatus = FfiRelayStatus.DISCONNECTED, relayUrl = null, bleStatus = "", nearby = 0, floorText = "",
            transmitting = false, receiving = false, ownSosActive = false, sosAlerts = listOf(sos(1u, false), sos(2u, true)),
            chat = emptyList(), myPos = MemberPos("Me", 47.36, 8.53, 1), memberPos = mapOf("b0b0" to MemberPos("Bo", 47.38, 8.55, 2)),
            mapServers = listOf(server.httpBase)))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PttService::class.java), service.onBind(null))

        val intent = Intent(app, MapActivity::class.java).putExtra("lat", 47.37).putExtra("lon", 8.54).putExtra("label", "Gate 3")
        val activity = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
        val view = views(activity.window.decorView).filterIsInstance<WebView>().single()
        val web = shadowOf(view)
        assertEquals("https://airmap.local/map.html", web.lastLoadedUrl)
        await("offer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        val js = web.lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.airMap && airMap.setPoints("))
        val points = JSONArray(js.substringAfter("setPoints(").removeSuffix(")"))
        assertEquals(listOf("me:Me", "member:Bo", "sos:Ana", "task:Gate 3"),
            (0 until points.length()).map { points.getJSONObject(it).let { p -> p.getString("kind") + ":" + p.getString("name") } })

        // The server's newer city replaces the local one; "old" is no longer offered and goes.
        val texts = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() to it }
        assertTrue(texts.any { it.first == "UPDATE OFFLINE MAP?" })
        texts.single { it.first == "Download" }.second.performClick()
        await("pack shown") { web.lastEvaluatedJavascript.contains("setPack") }
        assertEquals("https://airmap.local/pack/city.pmtiles",
            JSONObject(web.lastEvaluatedJavascript.substringAfter("setPack(").removeSuffix(")")).getString("url"))
        assertArrayEquals(served.readBytes(), File(app.filesDir, "maps/city.pmtiles").readBytes())
        assertFalse(File(app.filesDir, "maps/old.pmtiles").exists())

        // The page's files and the pack's byte ranges are answered locally.
        val client = web.webViewClient
        val page = client.shouldInterceptRequest(view, request("/map.html"))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("map.js"))
        assertTrue(client.shouldInterceptRequest(view, request("/protomaps-leaflet.js"))!!.data.reader().readText().startsWith("\"use strict\";var protomapsL="))
        val part = client.shouldInterceptRequest(view, request("/pack/city.pmtiles", "bytes=10-19"))!!
        assertEquals(206, part.statusCode)
        assertEquals("bytes 10-19/3000", part.responseHeaders["Content-Range"])
        assertArrayEquals(served.readBytes().copyOfRange(10, 20), part.data.readBytes())
        assertEquals(416, client.shouldInterceptRequest(view, request("/pack/city.pmtiles", "bytes=3000-"))!!.statusCode)
        assertEquals(404, client.shouldInterceptRequest(view, request("/help.json"))!!.statusCode)
    }
}
