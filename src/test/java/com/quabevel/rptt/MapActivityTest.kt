/*
 * Runs MapActivity against a stub server given a maps directory that holds a 3000-byte city pack.
 * beforeStart installs older "city" and "old" packs on the phone. The test then enrolls and feeds
 * its own fix plus a peer's position and SOS. It checks the points the page receives, the update
 * that replaces city and prunes old, and the WebViewClient's local answers for page files and byte
 * ranges. A second activity, with no pack anywhere, checks the empty-state message.
 */
package com.quabevel.rptt

import com.quabevel.rptt.Screens.await
import com.quabevel.rptt.Screens.answer
import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import uniffi.ptt_ffi.FfiLocationMode
import uniffi.ptt_ffi.FfiLocationSample
import uniffi.ptt_ffi.FfiMotion

/** The map page gets the points and the pack; the map server's packs are listed, updated and pruned. */
@RunWith(RobolectricTestRunner::class)
class MapActivityTest : ServiceTestBase() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * 3000 bytes, each index times 7 truncated to a byte, so the ranges read back can be compared
     * against exact content.
     */
    private val served = File(createTempDir("maps"), "city.pmtiles").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }

    /**
     * Replaces the base's server so that its map server also serves the files in served's
     * directory, that is, city.pmtiles.
     */
    override fun newServer() = StubServer(orgFile = File("stubs/server/org.json"), mapsDir = served.parentFile).start()

    override fun beforeStart() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        installed("city", "1")
        installed("old", "1")
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * A minimal GET request on the airmap.local origin the page loads from; the Range header is
     * present only when range is given.
     */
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
        // Each pack is a 10-byte file plus a JSON sidecar naming it, its file, version "1" and a
        // whole-world bbox; the served city is offered as an update over it.
        val dir = File(app.filesDir, "maps").apply { mkdirs() }
        File(dir, "$name.pmtiles").writeBytes(ByteArray(10))
        File(dir, "$name.json").writeText(JSONObject().put("name", name).put("file", "$name.pmtiles").put("version", version)
            .put("bbox", JSONArray(listOf(-180, -85, 180, 85))).toString())
    }

    @Test
    fun showsThePointsAndUpdatesThePackFromTheMapServer() {
        // Enrolled, the org names its map server; a fix of mine, and a member's position and SOS.
        val (hex, peer) = channelWithPeer()
        assertNull(answer<String?> { service.enroll(server.org.issueInvite(), it) })
        (app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).let { lm ->
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 47.36; longitude = 8.53; accuracy = 5f; time = System.currentTimeMillis()
            })
        }
        // The peer sets its location mode for the shared channel and reports a still sample. It
        // then ticks and raises an SOS, and these arrive here as memberPos and sosAlerts.
        peer.call { c ->
            c.setUserLocationMode(Util.unhex(hex), FfiLocationMode.ALWAYS_HIGH_DETAIL)
            c.setLocationInputs(FfiLocationSample(473_800_000, 85_500_000, 5u, null, null, Util.nowMs()),
                FfiMotion.STILL, null, false, Util.nowMs())
            c.tick(Util.nowMs())
            c.sosTrigger(Util.nowMs())
        }
        // All four parts of the state must be present before the map opens, or the points list
        // checked below would be short.
        await("state") {
            service.uiState.let { s -> s.mapServers.isNotEmpty() && s.myPos != null && s.memberPos.isNotEmpty() && s.sosAlerts.isNotEmpty() }
        }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PttService::class.java), service.onBind(null))

        // The extras add a task point, "Gate 3", which comes last in the points list.
        val intent = Intent(app, MapActivity::class.java).putExtra("lat", 47.37).putExtra("lon", 8.54).putExtra("label", "Gate 3")
        val activity = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
        val view = views(activity.window.decorView).filterIsInstance<WebView>().single()
        val web = shadowOf(view)
        assertEquals("https://airmap.local/map.html", web.lastLoadedUrl)
        await("offer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Called by hand because Robolectric's WebView does not run the page; the activity then
        // pushes the points by script.
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        val js = web.lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.airMap && airMap.setPoints("))
        // The argument inside setPoints(...) is the JSON array; its entries are read as kind:name,
        // in order.
        val points = JSONArray(js.substringAfter("setPoints(").removeSuffix(")"))
        assertEquals(listOf("me:Me", "member:Ana", "sos:Ana", "task:Gate 3"),
            (0 until points.length()).map { points.getJSONObject(it).let { p -> p.getString("kind") + ":" + p.getString("name") } })

        // The server's newer city replaces the local one; "old" is no longer offered and goes.
        val texts = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() to it }
        assertTrue(texts.any { it.first == "UPDATE OFFLINE MAP?" })
        // Download writes the served bytes over the local city and deletes old, which the server
        // no longer lists.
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
        // The range 10-19 is inclusive, so it is 10 bytes, answered with 206 and the total 3000.
        // It matches copyOfRange(10, 20), whose end is exclusive.
        val part = client.shouldInterceptRequest(view, request("/pack/city.pmtiles", "bytes=10-19"))!!
        assertEquals(206, part.statusCode)
        assertEquals("bytes 10-19/3000", part.responseHeaders["Content-Range"])
        assertArrayEquals(served.readBytes().copyOfRange(10, 20), part.data.readBytes())
        // Offset 3000 is past the last index, 2999, of the 3000-byte pack, so the range cannot be
        // satisfied and gets 416.
        assertEquals(416, client.shouldInterceptRequest(view, request("/pack/city.pmtiles", "bytes=3000-"))!!.statusCode)
        assertEquals(404, client.shouldInterceptRequest(view, request("/help.json"))!!.statusCode)

        // With no pack on the server or the phone, the status beside Back says so.
        served.delete(); File(app.filesDir, "maps").deleteRecursively()
        val bare = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        await("no map told") {
            // isShown and a positive width require the message to be laid out and visible, not
            // merely present in the tree.
            views(bare.window.decorView).any { it is TextView && it.text == "Your organization has no offline map yet." && it.isShown && it.width > 0 }
        }
    }
}
