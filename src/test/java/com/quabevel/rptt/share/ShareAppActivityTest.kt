package com.quabevel.rptt.share

import android.Manifest
import android.content.Context
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

/** The share page opens a Wi-Fi Direct group (Robolectric's shadow) and serves the page and the APK. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.quabevel.rptt.share"], shadows = [ShareAppActivityTest.ShadowChannel::class])
class ShareAppActivityTest {
    // Instrumented, the share package reads the looper's clock, so idling 30 minutes is quick.

    /** The shadow manager's channels have no service connection to close. */
    @Implements(WifiP2pManager.Channel::class)
    class ShadowChannel { @Implementation fun close() {} }

    /**
     * Collects the text of every TextView depth-first. Unlike Screens.texts, it does not filter by
     * visibility and does not trim.
     */
    private fun texts(v: View): List<String> = (if (v is TextView) listOf(v.text.toString()) else emptyList()) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    /**
     * Each poll moves the main looper clock on by 100 ms, so delayed posts also run while waiting.
     */
    private fun await(what: String, cond: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000L
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /**
     * The User-Agent is set on each request because the landing page differs by platform.
     */
    private fun get(path: String, agent: String): HttpURLConnection =
        (URL("http://127.0.0.1:${ShareCore.PORT}$path").openConnection() as HttpURLConnection)
            .apply { setRequestProperty("User-Agent", agent) }

    @Test
    fun servesTheLandingPageAndTheInstalledApkOverTheGroupThenStopsWhenIdle() {
        val app = RuntimeEnvironment.getApplication()
        // 300,000 bytes in a repeating 0..255 pattern, so a truncated or reordered download fails
        // the byte comparison.
        val apk = File.createTempFile("base", ".apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }); deleteOnExit() }
        // The share server sends whatever file sourceDir names, so this file becomes the served
        // APK.
        app.applicationInfo.sourceDir = apk.path
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)

        val activity = Robolectric.buildActivity(ShareAppActivity::class.java).setup().get()
        // The shadow keys group and connection info by channel, so the activity's private channel
        // is read by reflection.
        val ch = ShareAppActivity::class.java.getDeclaredField("channel").apply { isAccessible = true }
            .get(activity) as WifiP2pManager.Channel
        val p2p = shadowOf(app.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager)
        p2p.setGroupInfo(ch, WifiP2pGroup().apply { networkName = "DIRECT-XY-AIR-PTT"; passphrase = "CDEFGHJKMN"; setIsGroupOwner(true) })
        p2p.setConnectionInfo(ch, WifiP2pInfo().apply { groupFormed = true; isGroupOwner = true; groupOwnerAddress = InetAddress.getLoopbackAddress() })
        val root = activity.window.decorView
        await("ready") { "Waiting for a phone\u2026" in texts(root) }
        assertTrue(texts(root).containsAll(listOf("DIRECT-XY-AIR-PTT", "CDEFGHJKMN")))

        val page = get("/", "Mozilla/5.0 (Linux; Android 14)")
        assertEquals(200, page.responseCode)
        assertTrue(page.inputStream.reader().readText().contains("""<a class="btn" href="/AIR-PTT.apk""""))
        // An iPhone user agent gets a page that mentions the App Store instead of the APK link.
        assertTrue(get("/", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0)").inputStream.reader().readText().contains("App Store"))
        assertEquals(404, get("/other", "x").responseCode)
        val download = get(ShareCore.APK_PATH, "Mozilla/5.0 (Linux; Android 14)")
        assertEquals("application/vnd.android.package-archive", download.contentType)
        assertArrayEquals(apk.readBytes(), download.inputStream.readBytes())
        // One completed download raises the counter to 1.
        await("counted") { "Sent to 1 phone" in texts(root) }

        // Thirty minutes without a download stop the share and its server.
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES)
        // The looper's clock has passed 31 minutes without a download, so the share reports that
        // it stopped.
        assertTrue("Sharing stopped after 30 minutes without a download." in texts(root))
        // Once the server is closed, the request throws and runCatching records a failure.
        await("server closed") { runCatching { get("/", "x").responseCode }.isFailure }
    }
}
