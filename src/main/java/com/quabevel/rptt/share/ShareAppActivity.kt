/*
 * Shares the installed app package with a nearby phone over a Wi-Fi Direct group this page
 * creates. begin checks the prerequisites in order and clears any leftover group. createGroup and
 * waitForGroup then bring up the group and read back its name, password and owner address, and
 * startServer runs ApkServer on a background thread. Everything else is coordinated on the main
 * thread through the main handler and shared fields such as phase, server, channel, ownGroup and
 * step. render rebuilds the page from those fields, and stopSharing undoes whatever setup has
 * finished.
 */
package com.quabevel.rptt.share

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.quabevel.rptt.R
import com.quabevel.rptt.ui.BtnStyle
import com.quabevel.rptt.ui.QrCode
import com.quabevel.rptt.ui.Segmented
import com.quabevel.rptt.ui.Theme
import com.quabevel.rptt.ui.button
import com.quabevel.rptt.ui.dp
import com.quabevel.rptt.ui.linear
import com.quabevel.rptt.ui.lp
import com.quabevel.rptt.ui.m
import com.quabevel.rptt.ui.roundIconButton
import com.quabevel.rptt.ui.shape
import com.quabevel.rptt.ui.tv

import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * The on-screen "Share" page. It opens a Wi-Fi Direct group, serves [ApkServer]'s
 * download page on it, and shows the Wi-Fi QR code plus the download page's address
 * as a QR code and as text the other phone can type.
 */
class ShareAppActivity : Activity() {

    /**
     * render picks the page from this value, and onResume retries only from the two NEEDS_ states.
     */
    private enum class Phase { NEEDS_WIFI, NEEDS_PERMISSION, STARTING, READY, FAILED, STOPPED }

    companion object {
        /**
         * Matched in onRequestPermissionsResult so that begin runs again after the permission
         * dialog closes.
         */
        private const val REQ_PERMS = 51
    }

    /**
     * All retries, the tick loop and the hand-off from the server thread are posted here, so a
     * single removeCallbacksAndMessages call in stopSharing cancels all of them.
     */
    private val main = Handler(Looper.getMainLooper())

    private lateinit var body: LinearLayout
    /**
     * Set only once the server has started and the activity still exists; while it is set, begin
     * returns at once, so a second server is never opened.
     */
    private var server: ApkServer? = null
    private var phase = Phase.STARTING
    /**
     * The message shown on the FAILED and STOPPED pages.
     */
    private var problem = ""
    private var p2p: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    /**
     * Becomes true when createGroup succeeds, so stopSharing removes only a group that this page
     * created.
     */
    private var ownGroup = false
    /**
     * Points at the count view in the current READY layout; render clears it first, so tick never
     * writes into a detached view.
     */
    private var countText: TextView? = null

    private var ssid = ""
    private var pass = ""
    /**
     * Overwritten in startServer with the address the server binds to.
     */
    private var host = "192.168.49.1"

    /**
     * Volatile because the callback given to ApkServer writes it and tick reads it on the main
     * thread.
     */
    @Volatile private var lastActivity = 0L
    /**
     * 0 shows the Wi-Fi step and 1 the download step; it resets to 0 each time a server starts.
     */
    private var step = 0
    /**
     * Together with shouldShowRequestPermissionRationale returning false, this tells a permanent
     * denial apart from a first request.
     */
    private var askedBefore = false

    /**
     * Runs every 2 s while a server exists and stops rescheduling once server is null. For
     * example, if the last download is 30 min 1 s old, the next run stops sharing.
     */
    private val tick = object : Runnable {
        override fun run() {
            val s = server ?: return
            // Stop sharing after 30 minutes without a download.
            if (System.currentTimeMillis() - lastActivity > ShareCore.IDLE_STOP_MS) {
                // stopSharing does not change phase, so STOPPED is set afterwards for render to
                // show the message.
                stopSharing(); phase = Phase.STOPPED
                problem = "Sharing stopped after 30 minutes without a download."
                render(); return
            }
            countText?.text = countLabel(s)
            main.postDelayed(this, 2_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while this page is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A fixed header row sits above a scroll view whose weight of 1 gives it the rest of the
        // height.
        val root = linear(this, vertical = true).apply {
            setBackgroundColor(Theme.bg)
            setPadding(dp(12), dp(8), dp(12), 0)
        }
        root.addView(linear(this, vertical = false).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(roundIconButton(R.drawable.ic_chevron_left, size = 48,
                contentDescription = "Back") { finish() }, lp(dp(48), dp(48)))
            addView(tv("SHARE THE APP", 30f, Theme.text, bold = true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .m(dp(10), 0, 0, 0))
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))

        val scroll = ScrollView(this)
        // Only body is rebuilt by render; the header stays as it is.
        body = linear(this, vertical = true).apply { setPadding(dp(4), dp(8), dp(4), dp(24)) }
        scroll.addView(body, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)
        // Runs after setContentView because begin may call render, which writes into body.
        begin()
    }

    // Came back after flipping Wi-Fi on or granting permission in settings.
    override fun onResume() {
        super.onResume()
        // A FAILED or STOPPED page is not restarted on resume; only its Start again button
        // restarts it.
        if (phase == Phase.NEEDS_WIFI || phase == Phase.NEEDS_PERMISSION) begin()
    }

    override fun onDestroy() {
        stopSharing()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // begin checks the permission again itself, so a denial simply shows the NEEDS_PERMISSION
        // page again.
        if (requestCode == REQ_PERMS) begin()
    }

    /**
     * Returns the base package file only when the install has no split files and the file is
     * readable; null turns off sharing and hides Start again.
     */
    private fun apkFile(): File? {
        // Split installs have several files; we can't hand one out.
        if (applicationInfo.splitSourceDirs?.isNotEmpty() == true) return null
        return File(applicationInfo.sourceDir).takeIf { it.canRead() }
    }

    /**
     * Each unmet check sets a phase or fails, then returns, so the user fixes one problem at a
     * time. The order is readable package, Wi-Fi on, permission, then Wi-Fi Direct service.
     */
    private fun begin() {
        if (server != null) return
        if (apkFile() == null) {
            fail("This copy of the app came from an app store and can't be passed on. " +
                "Download it from app-downloads.example/download instead.")
            return
        }
        val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        if (!wifi.isWifiEnabled) { phase = Phase.NEEDS_WIFI; render(); return }
        if (checkSelfPermission(neededPermission()) != PackageManager.PERMISSION_GRANTED) {
            phase = Phase.NEEDS_PERMISSION; render(); return
        }
        val mgr = getSystemService(WIFI_P2P_SERVICE) as? WifiP2pManager
        if (mgr == null) { fail(
            "This phone has no Wi-Fi Direct, so it can't share the app. Another Android phone can."); return }
        p2p = mgr
        phase = Phase.STARTING; render()

        // The channel is made once and reused by retries until stopSharing clears it.
        val ch = channel ?: mgr.initialize(this, mainLooper, null).also { channel = it }
        // Remove any group that is still there first, then create ours.
        mgr.removeGroup(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { main.postDelayed({ createGroup(mgr, ch, 0) }, 300) }
            override fun onFailure(reason: Int) { main.post { createGroup(mgr, ch, 0) } }
        })
    }

    /**
     * Only BUSY is retried, with delays of 1 s, 2 s and 3 s after attempts 0, 1 and 2. A fourth
     * BUSY, or any other reason, fails at once.
     */
    private fun createGroup(mgr: WifiP2pManager, ch: WifiP2pManager.Channel, attempt: Int) {
        val listener = object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                ownGroup = true
                waitForGroup(mgr, ch, 0)
            }
            override fun onFailure(reason: Int) {
                if (reason == WifiP2pManager.BUSY && attempt < 3) {
                    main.postDelayed({ createGroup(mgr, ch, attempt + 1) }, 1_000L * (attempt + 1))
                } else fail(failText(reason))
            }
        }
        // On API 29 and later the name and passphrase come from ShareCore on the 2.4 GHz band. In
        // both branches waitForGroup reads back the values actually in use.
        if (Build.VERSION.SDK_INT >= 29) {
            val config = WifiP2pConfig.Builder()
                .setNetworkName(ShareCore.networkName())
                .setPassphrase(ShareCore.password())
                .setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_2GHZ)
                .enablePersistentMode(false) // not kept as a persistent group
                .build()
            mgr.createGroup(ch, config, listener)
        } else {
            // Older Androids pick the group's name and password themselves.
            mgr.createGroup(ch, listener)
        }
    }

    // Poll until the group reports its name and password, then start the server.
    private fun waitForGroup(mgr: WifiP2pManager, ch: WifiP2pManager.Channel, tries: Int) {
        // Accepts the group only when this device owns it and both name and passphrase are
        // non-empty. Otherwise it polls up to 20 more times at 500 ms, about 10 s, but only while
        // still STARTING, so polling stops after a failure or stop.
        mgr.requestGroupInfo(ch) { group ->
            if (group != null && group.isGroupOwner
                && !group.networkName.isNullOrEmpty() && !group.passphrase.isNullOrEmpty()) {
                ssid = group.networkName
                pass = group.passphrase
                // Prefers the owner address from the connection info and falls back to the first
                // IPv4 address on the group's interface.
                mgr.requestConnectionInfo(ch) { info ->
                    startServer(info?.groupOwnerAddress ?: p2pAddress(group.`interface`))
                }
            } else if (tries < 20 && phase == Phase.STARTING) {
                main.postDelayed({ waitForGroup(mgr, ch, tries + 1) }, 500)
            } else if (phase == Phase.STARTING) {
                fail(failText(WifiP2pManager.ERROR))
            }
        }
    }

    // First IPv4 address on the group's interface or any p2p interface.
    private fun p2pAddress(name: String): InetAddress? = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.name == name || it.name.startsWith("p2p") }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }
    } catch (_: Exception) { null }

    /**
     * The server starts on a new thread and the result is posted back to the main thread. If the
     * activity was destroyed in the meantime, the server is stopped instead of kept.
     */
    private fun startServer(addr: InetAddress?) {
        val apk = apkFile() ?: run { fail("The app file can't be read."); return }
        // getByName with an IP literal parses it without a DNS lookup.
        val bind = addr ?: InetAddress.getByName("192.168.49.1")
        host = bind.hostAddress ?: "192.168.49.1"
        Thread {
            val s = ApkServer(bind, apk, versionName()) { lastActivity = System.currentTimeMillis() }
            try {
                s.start()
                main.post {
                    if (isDestroyed) { s.stop(); return@post } // torn down meanwhile
                    server = s
                    // Resets the idle clock so the 30-minute limit counts from now, not from zero.
                    lastActivity = System.currentTimeMillis()
                    phase = Phase.READY
                    step = 0
                    render()
                    main.postDelayed(tick, 2_000)
                }
            } catch (e: Exception) {
                // Closes a half-started server before the failure page is shown.
                s.stop()
                main.post { fail("Couldn't open the download page. Turn Wi-Fi off and on, then try again.") }
            }
        }.start()
    }

    /**
     * Clears pending callbacks first so tick and retries stop, and stops the server on its own
     * thread. Clearing channel makes the next begin create a fresh one. The phase is left for the
     * caller to set.
     */
    private fun stopSharing() {
        main.removeCallbacksAndMessages(null)
        server?.let { s -> Thread { s.stop() }.start() }
        server = null
        val mgr = p2p
        val ch = channel
        channel = null
        if (mgr != null && ch != null) {
            // Only remove a group this page created.
            if (ownGroup) mgr.removeGroup(ch, null)
            ownGroup = false
            // Close the channel a little later, so the removeGroup request above goes out first. It
            // goes on a handler of its own, so a second stopSharing's clearing cannot drop it.
            if (Build.VERSION.SDK_INT >= 27) Handler(mainLooper).postDelayed({ ch.close() }, 1_500)
        }
    }

    /**
     * Tears everything down before showing the text, so a failure at any step leaves no group or
     * server behind.
     */
    private fun fail(text: String) {
        stopSharing()
        phase = Phase.FAILED; problem = text
        render()
    }

    /**
     * Gives an empty string if the package lookup throws or has no version; the result goes to
     * ApkServer.
     */
    private fun versionName() = try {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
     * Reads the server's download counter: 0 gives the waiting text, 1 the singular form, and 3
     * gives "Sent to 3 phones".
     */
    private fun countLabel(s: ApkServer): String {
        val n = s.downloadsStarted.get()
        return when {
            n == 0 -> "Waiting for a phone\u2026"
            n == 1 -> "Sent to 1 phone"
            else -> "Sent to $n phones"
        }
    }

    // ---- views ---------------------------------------------------------

    private fun text(s: String, sp: Float = 16f, color: Int = Theme.text) = tv(s, sp, color)

    /**
     * Must run on the main thread; every state change ends here and replaces the whole body.
     */
    private fun render() {
        body.removeAllViews()
        countText = null
        when (phase) {
            Phase.NEEDS_WIFI -> prerequisite(
                "Turn on Wi-Fi",
                "Sharing uses Wi-Fi to send the app straight to the other phone. " +
                    "You don't need a Wi-Fi network or internet.",
                "Open Wi-Fi settings",
            ) {
                // Uses the settings panel on API 29 and later; when the user comes back, onResume
                // calls begin.
                startActivity(Intent(
                    if (Build.VERSION.SDK_INT >= 29) Settings.Panel.ACTION_WIFI
                    else Settings.ACTION_WIFI_SETTINGS))
            }
            Phase.NEEDS_PERMISSION -> prerequisite(
                "Allow nearby devices",
                "The app needs permission to open a Wi-Fi connection the other phone can join.",
                "Allow",
            ) {
                // On the first tap askedBefore is false, so the dialog is requested. Later, no
                // rationale plus askedBefore means the system will not show it again.
                if (!shouldShowRequestPermissionRationale(neededPermission()) && askedBefore) {
                    // The system won't show the dialog again: open the app's settings instead
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null)))
                } else {
                    askedBefore = true
                    requestPermissions(arrayOf(neededPermission()), REQ_PERMS)
                }
            }
            Phase.STARTING -> {
                body.addView(text("Opening the share Wi-Fi\u2026", 18f), lp(MATCH_PARENT, WRAP_CONTENT).m(0, dp(24), 0, dp(8)))
                body.addView(text("This takes a few seconds.", 15f, Theme.textMuted), lp(MATCH_PARENT, WRAP_CONTENT))
            }
            Phase.FAILED, Phase.STOPPED -> {
                body.addView(text(problem, 17f), lp(MATCH_PARENT, WRAP_CONTENT).m(0, dp(24), 0, dp(16)))
                // Start again is offered only when the package is readable, since begin would fail
                // again otherwise.
                if (apkFile() != null) body.addView(button("Start again", BtnStyle.PRIMARY) { begin() }, lp(MATCH_PARENT, WRAP_CONTENT))
            }
            Phase.READY -> ready()
        }
    }

    private fun prerequisite(title: String, why: String, action: String, onClick: () -> Unit) {
        body.addView(text(title, 20f), lp(MATCH_PARENT, WRAP_CONTENT).m(0, dp(24), 0, dp(8)))
        body.addView(text(why, 15f, Theme.textMuted), lp(MATCH_PARENT, WRAP_CONTENT).m(0, 0, 0, dp(16)))
        body.addView(button(action, BtnStyle.PRIMARY, onClick), lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Built from step. Choosing a segment or Next changes step and re-renders the whole body.
     */
    private fun ready() {
        body.addView(text(
            "Send AIR PTT to an Android phone next to you. No internet needed.", 15f, Theme.textMuted),
            lp(MATCH_PARENT, WRAP_CONTENT).m(0, 0, 0, dp(12)))

        // Segmented control: Step 1 = join the hot-spot, Step 2 = open the download page.
        val seg = Segmented(this, listOf("1 \u00b7 Join Wi-Fi", "2 \u00b7 Download")) { i ->
            step = i
            render()
        }
        seg.setSelected(step)
        body.addView(seg, lp(MATCH_PARENT, WRAP_CONTENT))

        // Step 0 shows the Wi-Fi join code and credentials; step 1 shows the page address built
        // from host.
        val (qrData, rows, instructions) = if (step == 0)
            Triple(
                ShareCore.wifiQr(ssid, pass),
                listOf("Network" to ssid, "Password" to pass),
                "On the other phone, open the camera, point it at this code and tap Join. Or pick the network in its Wi-Fi settings and type the password.",
            )
        else
            Triple(
                ShareCore.pageUrl(host),
                listOf("Address" to ShareCore.pageUrl(host)),
                "Scan this code to open the download page, or type the address in the browser. " +
                    "Then tap Download AIR PTT and follow the steps on the page.",
            )

        // The code block is left out if no bitmap is made, and the image is square, at most 260 dp
        // or the bitmap width.
        QrCode.bitmap(qrData, dp(260))?.let { bmp ->
            val well = linear(this, vertical = true).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(12), dp(12), dp(12), dp(12))
                background = shape(Color.WHITE, rDp = 6f)
                addView(ImageView(this@ShareAppActivity).apply {
                    setImageBitmap(bmp)
                    contentDescription = if (step == 0) "Wi-Fi QR code" else "Download page QR code"
                }, lp(minOf(dp(260), bmp.width), minOf(dp(260), bmp.width)))
            }
            body.addView(linear(this, vertical = true).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(well, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }, lp(MATCH_PARENT, WRAP_CONTENT).m(0, dp(16), 0, dp(12)))
        }

        // Values are monospace and selectable so they can be copied or read exactly.
        for ((label, value) in rows) body.addView(linear(this, vertical = false).apply {
            addView(text(label, 15f, Theme.textMuted), lp(dp(92), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(text(value, 17f).apply { typeface = Typeface.MONOSPACE; setTextIsSelectable(true) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, lp(MATCH_PARENT, WRAP_CONTENT).m(0, dp(2), 0, dp(2)))

        body.addView(text(instructions, 15f, Theme.textMuted),
            lp(MATCH_PARENT, WRAP_CONTENT).m(0, dp(10), 0, dp(12)))

        if (step == 0) {
            body.addView(button("Next: download page", BtnStyle.OUTLINE) { step = 1; render() }, lp(MATCH_PARENT, WRAP_CONTENT))
        }

        // Kept so tick can refresh this text without rebuilding the page.
        countText = text(server?.let { countLabel(it) } ?: "", 15f, Theme.rx)
        body.addView(countText, lp(MATCH_PARENT, WRAP_CONTENT).m(0, dp(16), 0, dp(8)))

        // Finishing the activity leads to onDestroy, which stops sharing.
        body.addView(button("Stop sharing", BtnStyle.TEXT) { finish() }, lp(MATCH_PARENT, WRAP_CONTENT))
        body.addView(text(
            "Android phones only: iPhones can install apps from the App Store only. " +
                "Sharing stops when you leave this screen.", 13f, Theme.textMuted),
            lp(MATCH_PARENT, WRAP_CONTENT).m(0, dp(8), 0, 0))
    }

    /**
     * Maps WifiP2pManager failure codes to advice; any code other than BUSY or P2P_UNSUPPORTED
     * gets the general text.
     */
    private fun failText(reason: Int) = when (reason) {
        WifiP2pManager.BUSY ->
            "Wi-Fi is busy. Turn off a personal hotspot or Wi-Fi mesh (Settings \u203a Connection) for a moment, then try again."
        WifiP2pManager.P2P_UNSUPPORTED ->
            "This phone has no Wi-Fi Direct, so it can't share the app. Another Android phone can."
        else ->
            "Couldn't start the share Wi-Fi. Turn Wi-Fi off and on, check that Location is on, then try again."
    }

    /**
     * API 33 and later needs NEARBY_WIFI_DEVICES and older versions need fine location; begin and
     * the Allow button use the same choice.
     */
    private fun neededPermission() =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.NEARBY_WIFI_DEVICES
        else Manifest.permission.ACCESS_FINE_LOCATION
}
