package com.quabevel.rptt

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * In-app updater for AIR PTT.
 *
 * How it works (server-pull):
 * - Every 12h, and on [start] unless checked within the last 30 minutes, fetch the manifest at
 *   /api/v1/app/android/latest from the channel server.
 * - Download the advertised build to the app cache, SHA-256-verify it, then offer / apply it.
 * - On a Device-Owner device the install needs no confirmation (PackageInstaller session commit);
 *   otherwise the same session path but with a one-tap OS confirmation.
 *
 * Every failure is contained and logged. Bad/unreachable update info is ignored; the app
 * keeps running on the installed build.
 */
class Updater private constructor(private val app: Context) {

  /** The published build as advertised by the server manifest. */
  class Info(
    val versionCode: Long,
    val versionName: String,
    val sha256: String,
    val size: Long,
    val url: String,
    val notes: String,
    val minVersionCode: Long,
  )

  enum class Phase { NONE, AVAILABLE, DOWNLOADING, READY, INSTALLING }

  /** Immutable state the UI renders from. */
  class Snapshot(
    val phase: Phase,
    val info: Info?,
    val progress: Int,
    /** True when THIS build is below minVersionCode: must not be dismissed. */
    val required: Boolean,
    val message: String?,
    val checking: Boolean,
    val installedName: String,
    val installedCode: Long,
    val dismissed: Boolean,
  )

  interface Listener { fun onUpdateChanged(s: Snapshot) }

  companion object {
    private const val TAG = "Updater"
    private const val CHECK_EVERY_MS = 12L * 60 * 60 * 1000
    private const val MIN_GAP_MS = 30L * 60 * 1000
    private const val BUSY_RETRY_MS = 60_000L
    /** Broadcast action the install-result PendingIntent targets. */
    const val ACTION_RESULT = "com.quabevel.rptt.UPDATE_RESULT"

    @Volatile private var instance: Updater? = null
    fun get(ctx: Context): Updater =
      instance ?: synchronized(this) { instance ?: Updater(ctx.applicationContext).also { instance = it } }
  }

  private val main = Handler(Looper.getMainLooper())
  private val io: ExecutorService =
    Executors.newSingleThreadExecutor { r -> Thread(r, "rptt-update").apply { isDaemon = true } }
  private val sp = app.getSharedPreferences("rptt_update", Context.MODE_PRIVATE)
  private val listeners = ArrayList<Listener>()

  /**
   * Where the server base URL is derived from when the saved relay URL is blank: the
   * channel-server relay URL (ws://host:port).
   */
  @Volatile var relayProbe: () -> String? = { null }
  /** True while a call or SOS is in progress (never install then). */
  @Volatile var busyProbe: () -> Boolean = { false }

  private var info: Info? = null
  private var phase = Phase.NONE
  private var apkFile: File? = null
  private var progress = 0
  private var message: String? = null
  private var checking = false
  private var sessionId = -1
  private var scheduled = false

  /** Installed version code and name. */
  fun installedCode(): Long = installed().first
  fun installedName(): String = installed().second

  /** Kick the periodic timer and a first check. Idempotent. */
  fun start() {
    if (!scheduled) {
      scheduled = true
      main.postDelayed(object : Runnable {
        override fun run() {
          checkNow(false)
          main.postDelayed(this, CHECK_EVERY_MS)
        }
      }, CHECK_EVERY_MS)
    }
    // Check now unless we checked very recently; otherwise show the cached info.
    val last = sp.getLong("last_check_ms", 0L)
    if (System.currentTimeMillis() - last > MIN_GAP_MS) checkNow(false) else restoreCached()
  }

  /** Runs [start] on the main thread. */
  fun poke() {
    main.post { start() }
  }

  /** Query the server for the newest build. manual=true reports the outcome in the message. */
  fun checkNow(manual: Boolean) {
    if (checking) return
    val base = serverBase() ?: run {
      if (manual) setMessage("No server yet. Join a channel with a server first.")
      return
    }
    checking = true
    if (manual) message = null
    publish()
    io.execute {
      var fresh: Info? = null
      var noBuild = false
      var err: String? = null
      try {
        val conn = open("$base/api/v1/app/android/latest")
        try {
          when (conn.responseCode) {
            HttpURLConnection.HTTP_OK -> {
              val body = conn.inputStream.readBytes().toString(Charsets.UTF_8)
              fresh = parse(body, base)
            }
            HttpURLConnection.HTTP_NOT_FOUND -> noBuild = true
            else -> err = "The server answered ${conn.responseCode}."
          }
        } finally { conn.disconnect() }
      } catch (e: Exception) {
        err = "Could not reach the server."
        Log.w(TAG, "check failed: ${e.message}")
      }
      main.post { onChecked(fresh, noBuild, err, manual) }
    }
  }

  /** Install the offered build, downloading it first unless a verified copy is cached. */
  fun install() {
    val i = info ?: return
    if (i.versionCode <= installedCode()) return
    if (phase == Phase.DOWNLOADING || phase == Phase.INSTALLING) return
    val cached = readyFile(i)
    if (cached != null) installFile(cached, i)
    else download(i, /* thenInstall = */ true)
  }

  /** Hide a NON-required banner until a newer build appears. */
  fun dismiss() {
    val i = info ?: return
    if (isRequired(i)) return
    sp.edit().putLong("dismissed_code", i.versionCode).apply()
    publish()
  }

  fun isDeviceOwner(): Boolean = try {
    (app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
      .isDeviceOwnerApp(app.packageName)
  } catch (_: Exception) { false }

  fun canInstallPackages(): Boolean = app.packageManager.canRequestPackageInstalls()

  fun unknownSourcesIntent(): Intent =
    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

  fun addListener(l: Listener) {
    if (!listeners.contains(l)) listeners.add(l)
    l.onUpdateChanged(snapshot())
  }

  fun removeListener(l: Listener) { listeners.remove(l) }

  // ---- internals ----

  private fun onChecked(fresh: Info?, noBuild: Boolean, err: String?, manual: Boolean) {
    checking = false
    sp.edit().putLong("last_check_ms", System.currentTimeMillis()).apply()
    when {
      err != null -> if (manual) message = err
      noBuild -> { clearUpdate(); if (manual) message = "This server has no app build to offer." }
      fresh != null -> {
        cache(fresh)
        // A download or install of this same build that is under way keeps its phase.
        val busy = phase == Phase.DOWNLOADING || phase == Phase.INSTALLING
        if (!busy || info?.versionCode != fresh.versionCode) setInfo(fresh)
        if (fresh.versionCode <= installedCode()) {
          if (manual) message = "You have the newest version (${installedName()})."
        } else if (manual) message = null
      }
    }
    publish()
    autoDownload()
  }

  private fun setInfo(i: Info) {
    info = if (i.versionCode > installedCode()) i else null
    val cached = info?.let { readyFile(it) }
    phase = when {
      info == null -> Phase.NONE
      cached != null -> Phase.READY
      else -> Phase.AVAILABLE
    }
    apkFile = cached
  }

  private fun clearUpdate() {
    info = null; phase = Phase.NONE
    sp.edit().remove("latest").apply()
  }

  /** Show the last-known-pending update offline (banner + silent resume on a device owner). */
  private fun restoreCached() {
    val raw = sp.getString("latest", null) ?: return
    try {
      val base = serverBase() ?: ""
      setInfo(parse(raw, base))
      publish()
      autoDownload()
    } catch (e: Exception) {
      Log.w(TAG, "cached update info unreadable: ${e.message}")
    }
  }

  private fun cache(i: Info) {
    sp.edit().putString("latest", JSONObject()
      .put("versionCode", i.versionCode).put("versionName", i.versionName)
      .put("sha256", i.sha256).put("size", i.size).put("url", i.url)
      .put("notes", i.notes).put("minVersionCode", i.minVersionCode).toString()).apply()
  }

  private fun parse(body: String, base: String): Info {
    val o = JSONObject(body)
    // Trust the published URL only when it points at OUR server; otherwise fall back to the
    // conventional path so a misconfigured manifest can never send the device off-host.
    var url = o.optString("url", "$base/download/AIR-PTT.apk")
    // With no server known (a cached offer restored offline), the URL checked when it was cached
    // stays.
    if (base.isNotEmpty() && Uri.parse(url).host != Uri.parse(base).host) url = "$base/download/AIR-PTT.apk"
    return Info(
      versionCode = o.getLong("versionCode"),
      versionName = o.optString("versionName", o.getLong("versionCode").toString()),
      sha256 = o.getString("sha256").lowercase(),
      size = o.optLong("size", 0L),
      url = url,
      notes = o.optString("notes", ""),
      minVersionCode = o.optLong("minVersionCode", 0L),
    )
  }

  /** On unmetered networks a newer build downloads in the background; a device owner installs a ready one. */
  private fun autoDownload() {
    val i = info ?: return
    if (phase == Phase.AVAILABLE && unmetered()) download(i, /* thenInstall = */ false)
    if (phase == Phase.READY && isDeviceOwner()) tryAutoInstall()
  }

  private fun tryAutoInstall() {
    val i = info ?: return
    val file = apkFile ?: return
    if (phase != Phase.READY) return
    if (busyProbe()) {
      // Never during a call: retry until the line is idle.
      main.postDelayed({ tryAutoInstall() }, BUSY_RETRY_MS)
      return
    }
    installFile(file, i)
  }

  private fun download(i: Info, thenInstall: Boolean) {
    phase = Phase.DOWNLOADING
    progress = 0
    message = null
    publish()
    io.execute {
      val dir = File(app.cacheDir, "update").apply { mkdirs() }
      // Drop stale partials/other versions first.
      dir.listFiles()?.forEach { if (it.name != fileName(i)) it.delete() }
      val tmp = File(dir, fileName(i) + ".part")
      val dest = File(dir, fileName(i))
      var failure: String? = null
      try {
        val conn = open(i.url, readTimeoutMs = 60_000)
        try {
          if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("The server answered ${conn.responseCode}.")
          val total = conn.contentLengthLong.takeIf { it > 0 } ?: i.size
          val digest = MessageDigest.getInstance("SHA-256")
          conn.inputStream.use { input ->
            FileOutputStream(tmp).use { out ->
              val buf = ByteArray(64 * 1024)
              var done = 0L
              var lastPct = -1
              while (true) {
                val r = input.read(buf)
                if (r < 0) break
                out.write(buf, 0, r)
                digest.update(buf, 0, r)
                done += r
                if (total > 0) {
                  val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                  if (pct != lastPct) { lastPct = pct; main.post { onProgress(pct) } }
                }
              }
            }
          }
          val got = digest.digest().joinToString("") { "%02x".format(it) }
          if (got != i.sha256) {
            throw IllegalStateException("The download is damaged (checksum differs). Try again.")
          }
          if (!tmp.renameTo(dest)) throw IllegalStateException("Could not save the download.")
        } finally { conn.disconnect() }
      } catch (e: Exception) {
        tmp.delete()
        failure = e.message ?: "Download failed."
        Log.w(TAG, "download failed: ${e.message}")
      }
      main.post { onDownloaded(i, if (failure == null) dest else null, failure, thenInstall) }
    }
  }

  private fun onProgress(pct: Int) {
    if (phase != Phase.DOWNLOADING) return
    progress = pct
    publish()
  }

  private fun onDownloaded(i: Info, f: File?, err: String?, thenInstall: Boolean) {
    if (info == null || info!!.versionCode != i.versionCode) return // superseded
    if (f == null) { phase = Phase.AVAILABLE; message = err; publish(); return }
    apkFile = f
    phase = Phase.READY
    message = null
    publish()
    when {
      thenInstall -> installFile(f, i)
      isDeviceOwner() -> tryAutoInstall()
    }
  }

  private fun fileName(i: Info) = "AIR-PTT-${i.versionCode}.apk"

  private fun readyFile(i: Info): File? {
    val f = File(File(app.cacheDir, "update"), fileName(i))
    // Cheap completeness check (size); the full SHA-256 already ran at download time.
    return if (f.isFile && (i.size <= 0 || f.length() == i.size)) f else null
  }

  private fun installFile(f: File, i: Info) {
    if (busyProbe()) {
      message = "Not now: a call or SOS is in progress. Try again when it is over."
      publish(); return
    }
    // Without a device owner and without the unknown-sources grant there is nothing to commit:
    // open the OS settings page for the one-time user grant instead of failing opaquely.
    if (!isDeviceOwner() && !canInstallPackages()) {
      message = "Allow \"Install unknown apps\" for AIR PTT, then tap Install again."
      publish()
      try { app.startActivity(unknownSourcesIntent()) } catch (e: Exception) {
        Log.w(TAG, "cannot open the unknown-sources page: ${e.message}")
      }
      return
    }
    phase = Phase.INSTALLING
    message = null
    publish()
    io.execute {
      var failure: String? = null
      try {
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
          setAppPackageName(app.packageName)
          setSize(f.length())
          // API 31+. A plain device still gets the OS
          // confirmation via the result receiver (see onUserActionNeeded).
          if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val id = installer.createSession(params)
        sessionId = id
        installer.openSession(id).use { session ->
          f.inputStream().use { input ->
            session.openWrite("base.apk", 0, f.length()).use { out ->
              input.copyTo(out)
              session.fsync(out)
            }
          }
          val intent = Intent(app, UpdateResultReceiver::class.java).setAction(ACTION_RESULT)
          val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
          val pi = PendingIntent.getBroadcast(app, id, intent, flags)
          session.commit(pi.intentSender)
        }
      } catch (e: Exception) {
        failure = "Install failed: ${e.message}"
        Log.w(TAG, "install session failed: ${e.message}")
      }
      failure?.let { f -> main.post { onInstallResult(false, f) } }
    }
  }

  /** Install outcome, reported by [UpdateResultReceiver]. */
  internal fun onInstallResult(ok: Boolean, text: String?) {
    if (ok) {
      message = null
    } else {
      phase = if (info != null && apkFile != null) Phase.READY else Phase.AVAILABLE
      message = text ?: "The update was not installed."
    }
    publish()
  }

  /** Called from [UpdateResultReceiver] when a non-device-owner install needs the OS dialog. */
  internal fun onUserActionNeeded(confirm: Intent) {
    if (busyProbe()) {
      // A call started after the session was queued: abandon it.
      // Never open a dialog over a live conversation.
      try {
        if (sessionId >= 0) app.packageManager.packageInstaller.abandonSession(sessionId)
      } catch (e: Exception) {
        Log.w(TAG, "abandon session: ${e.message}")
      }
      onInstallResult(false, "Not now: a call or SOS is in progress. Try again when it is over.")
      return
    }
    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
      app.startActivity(confirm)
    } catch (e: Exception) {
      onInstallResult(false, "Could not open the install screen: ${e.message}")
    }
  }

  private fun isRequired(i: Info?) = i != null && i.minVersionCode > installedCode()

  private fun installed(): Pair<Long, String> = try {
    val p: PackageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
    Pair(code(p), p.versionName ?: "?")
  } catch (_: Exception) { Pair(0L, "?") }

  private fun code(p: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()

  /** Server base URL: the saved relay URL first, else the one from [relayProbe]. */
  private fun serverBase(): String? {
    val explicit = Prefs(app).relayUrl.ifBlank { null }
    val url = (explicit ?: relayProbe() ?: "").trim()
    if (url.isEmpty()) return null
    val uri = Uri.parse(url)
    val host = uri.host ?: return null
    val scheme = when (uri.scheme) {
      "ws", "http" -> "http"
      "wss", "https" -> "https"
      else -> return null
    }
    val port = if (uri.port > 0) ":${uri.port}" else ""
    return "$scheme://$host$port"
  }

  private fun unmetered(): Boolean = try {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
    caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
      (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
  } catch (_: Exception) { false }

  private fun open(url: String, readTimeoutMs: Int = 15_000): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 10_000
      readTimeout = readTimeoutMs
      setRequestProperty("User-Agent", "AIR-PTT/${installedName()}")
    }

  private fun setMessage(m: String) { message = m; publish() }

  fun snapshot() = Snapshot(
    phase = phase,
    info = info,
    progress = progress,
    required = isRequired(info),
    message = message,
    checking = checking,
    installedName = installedName(),
    installedCode = installedCode(),
    dismissed = info != null &&
      (sp.getLong("dismissed_code", 0L) == info!!.versionCode && !isRequired(info)),
  )

  private fun publish() {
    val s = snapshot()
    ArrayList(listeners).forEach { it.onUpdateChanged(s) }
  }
}
