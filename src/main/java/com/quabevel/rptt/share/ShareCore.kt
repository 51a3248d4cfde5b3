package com.quabevel.rptt.share

import java.security.SecureRandom
import java.util.Locale

/**
 * Framework-free pieces of the offline APK share: credentials, the Wi-Fi
 * QR payload, the landing page, and a just-enough HTTP/1.1 request-line
 * parser for ApkServer.
 */
object ShareCore {

    /** Fixed HTTP port. */
    const val PORT = 8888

    /** Request path that serves the APK. */
    const val APK_PATH = "/AIR-PTT.apk"

    /** Maximum concurrent HTTP clients. */
    const val MAX_CLIENTS = 4

    /** Auto-stop after this much inactivity. */
    const val IDLE_STOP_MS = 30L * 60L * 1000L

    // Unambiguous on screen and when read digit by digit: no 0/O, 1/I, B/8.
    private const val ALPHABET = "ACDEFGHJKMNPQRTUVWXY34679"
    private val rnd = SecureRandom()

    fun randomChars(n: Int): String = buildString {
        repeat(n) { append(ALPHABET[rnd.nextInt(ALPHABET.length)]) }
    }

    /** Network name starting with "DIRECT-" and two random characters. */
    fun networkName(): String = "DIRECT-" + randomChars(2) + "-AIR-PTT"

    /** 10 chars over the same 25-symbol set. */
    fun password(): String = randomChars(10)

    /** Escape the ZXing / standard Wi-Fi QR special characters. */
    fun escapeWifi(s: String): String {
        val sb = StringBuilder()
        for (c in s) {
            if (c == '\\' || c == ';' || c == ',' || c == ':' || c == '"') sb.append('\\')
            sb.append(c)
        }
        return sb.toString()
    }

    /** Wi-Fi join QR payload. */
    fun wifiQr(ssid: String, pass: String): String =
        "WIFI:T:WPA;S:" + escapeWifi(ssid) + ";P:" + escapeWifi(pass) + ";;"

    fun pageUrl(host: String): String = "http://$host:$PORT/"

    enum class Target { PAGE, APK, NOT_FOUND, BAD }

    class Request(val method: String, val target: Target)

    /** Parse an HTTP request line. Unknown paths are NOT_FOUND. */
    fun parseRequestLine(line: String?): Request {
        if (line == null || line.length > 2048) return Request("", Target.BAD)
        val parts = line.trim().split(' ')
        if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) return Request("", Target.BAD)
        val method = parts[0]
        if (method != "GET" && method != "HEAD") return Request(method, Target.BAD)
        val path = parts[1].substringBefore('?')
        val target = when (path) {
            "/", "/index.html" -> Target.PAGE
            APK_PATH -> Target.APK
            else -> Target.NOT_FOUND
        }
        return Request(method, target)
    }

    fun isIphone(userAgent: String?): Boolean =
        userAgent != null && (userAgent.contains("iPhone") || userAgent.contains("iPad") || userAgent.contains("iPod"))

    private fun html(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Self-contained landing page without JavaScript. Android gets the
     * download; iPhones get an App Store note instead.
     */
    fun landingPage(version: String, sizeBytes: Long, iphone: Boolean): String {
        val mb = "%.1f".format(Locale.ROOT, sizeBytes / (1024.0 * 1024.0))
        val body = if (iphone) {
            """
            <p class="warn">iPhones can only install apps from the App Store, so this download is for Android phones.</p>
            <p>Get AIR PTT on this iPhone once it has internet.</p>
            """
        } else {
            """
            <a class="btn" href="/AIR-PTT.apk" download="AIR-PTT.apk">Download AIR PTT</a>
            <p class="small">Version ${html(version)} &middot; $mb MB</p>
            <ol>
              <li>Tap <b>Download AIR PTT</b> and wait until it finishes.</li>
              <li>Open the downloaded file (tap the notification, or Downloads).</li>
              <li>If the phone says it can't install apps from this source, tap <b>Settings</b>, turn on <b>Allow from this source</b>, then go back.</li>
              <li>Tap <b>Install</b>, then <b>Open</b>.</li>
            </ol>
            <h2>Then, to talk without internet</h2>
            <p>Turn on <b>Off-grid mesh</b> in Settings &rsaquo; Connection, and ask a teammate to show you a channel invite (Channels &rsaquo; the channel &rsaquo; Invite) to scan with <b>Join a channel (invite)</b>.</p>
            <p class="small">Company channels need internet once to join.</p>
            <h2>Download doesn't start?</h2>
            <p class="small">Turn off mobile data on this phone and reload, or tap <b>Stay connected</b> if the phone says this Wi-Fi has no internet.</p>
            """
        }
        return """<!doctype html>
<html lang="en"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>AIR PTT</title>
<style>
body{margin:0;background:#0E1820;color:#EEF2F4;font:17px/1.45 system-ui,-apple-system,Roboto,sans-serif}
main{max-width:480px;margin:0 auto;padding:24px 18px 40px}
h1{font-size:30px;letter-spacing:.04em;margin:0 0 4px}
h2{font-size:18px;margin:28px 0 6px}
p,li{color:#C9D3D9}.small{font-size:14px;color:#A9B6BF}
ol{padding-left:22px}li{margin:8px 0}
.btn{display:block;text-align:center;background:#D50000;color:#fff;text-decoration:none;font-weight:700;font-size:19px;padding:16px;border-radius:4px;margin:20px 0 6px}
.warn{background:#3A1416;border-radius:6px;padding:12px}
</style></head>
<body><main>
<h1>AIR PTT</h1>
<p class="small">Shared from a nearby phone. No internet needed.</p>
$body
</main></body></html>
"""
    }
}
