/*
 * Runs the updater, as the service wires it up, against a stub server that offers a random
 * 200,000-byte APK as versionCode 2, "1.1". A check fills snapshot().info and sets the phase to
 * AVAILABLE. An install downloads the build and compares its checksum; on a match it opens a
 * PackageInstaller session and moves to INSTALLING. Installer results are delivered the way the OS
 * sends them, as a broadcast to UpdateResultReceiver with ACTION_RESULT, and each outcome is read
 * back through snapshot().
 */
package com.quabevel.rptt

import com.quabevel.rptt.Screens.await
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.server.StubServer

/** The updater, hooked up by the service, finds a newer build on the server stand-in, checks it and installs it. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fixed seed gives the same bytes on every run; Random(8) is used later to make different
     * bytes of the same size.
     */
    private val build = Random(7).nextBytes(200_000)
    private val apk = File.createTempFile("AIR-PTT", ".apk").apply { writeBytes(build); deleteOnExit() }
    private val server = StubServer(apk = apk, versionCode = 2, versionName = "1.1").start()
    private lateinit var controller: ServiceController<PttService>

    @After
    fun stop() {
        controller.destroy()
        server.stop()
    }

    /** The installer's answer, as the OS sends it to the session's result intent. */
    private fun osAnswers(session: Int, fill: Intent) =
        PendingIntent.getBroadcast(app, session, Intent(app, UpdateResultReceiver::class.java).setAction(Updater.ACTION_RESULT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).send(app, 0, fill)

    @Test
    fun aNewerBuildIsFoundVerifiedAndHandedToTheInstallerAndABadChecksumIsRefused() {
        // A fresh updater for this test's application (it is a process-wide singleton).
        Updater::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The relay URL pref points the updater at the stub server, so it must be set before the
        // service is created.
        Prefs(app).relayUrl = server.relayUrl
        controller = Robolectric.buildService(PttService::class.java).create()
        // The shadow package manager reports that this app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val updater = Updater.get(app)

        updater.checkNow(manual = true)
        await("checked") { !updater.snapshot().checking }
        assertEquals(2L, updater.snapshot().info?.versionCode)
        assertEquals(Updater.Phase.AVAILABLE, updater.snapshot().phase)

        // The server now serves other bytes than the checksum it announced: the download is refused.
        apk.writeBytes(Random(8).nextBytes(build.size))
        updater.install()
        // After a checksum mismatch the phase goes back to AVAILABLE, and no installer session is
        // opened.
        await("refused") { updater.snapshot().phase == Updater.Phase.AVAILABLE }
        assertEquals("The download is damaged (checksum differs). Try again.", updater.snapshot().message)
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())

        // Restores the announced bytes so that the checksum matches on the next install.
        apk.writeBytes(build)
        updater.install()
        await("installing") { updater.snapshot().phase == Updater.Phase.INSTALLING }
        await("session committed") { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
        // Exactly one session must exist, and it must be for this app's package.
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)

        // The OS asks the user to confirm; the user cancels.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // STATUS_PENDING_USER_ACTION carries the confirm intent in EXTRA_INTENT; the wait below
        // sees it started as the next activity.
        osAnswers(session.sessionId, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        await("confirm shown") { shadowOf(app).nextStartedActivity?.action == confirm.action }
        // A user abort sets the cancelled message and leaves the phase at READY rather than
        // AVAILABLE.
        osAnswers(session.sessionId, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        await("reported") { updater.snapshot().message == "The install was cancelled." }
        assertEquals(Updater.Phase.READY, updater.snapshot().phase)
    }
}
