package com.quabevel.rptt

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.quabevel.rptt.Screens.await
import com.quabevel.rptt.Screens.click
import com.quabevel.rptt.Screens.text
import com.quabevel.rptt.Screens.views
import com.quabevel.rptt.ui.QrScanActivity
import com.quabevel.rptt.ui.TalkButton
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import uniffi.ptt_ffi.FfiMotionEvent
import uniffi.ptt_ffi.FfiRelayStatus
import uniffi.ptt_ffi.FfiSafetyPhase

/** The shell's jobs (J1, J2, J14, J26) through MainActivity as Android starts it, on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: StubServer
    private lateinit var services: ServiceController<PttService>
    private lateinit var activities: ActivityController<MainActivity>
    private val service get() = services.get()
    private val root: View get() = activities.get().window.decorView

    @Before
    fun startTheApp() {
        server = StubServer(orgFile = File("stubs/server/org.json")).start()
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).apply { displayName = "Me"; relayUrl = server.relayUrl }
        services = Robolectric.buildService(PttService::class.java).create()
        // Android creates the service for the activity's bind: here it is the one built above.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PttService::class.java), service.onBind(null))
        activities = Robolectric.buildActivity(MainActivity::class.java).setup()
        await("relay ready") { service.uiState.relayStatus == FfiRelayStatus.READY }
    }

    @After
    fun stop() {
        activities.pause().stop().destroy()
        services.destroy()
        server.stop()
    }

    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun channel(name: String) {
        val done = ArrayList<String?>()
        service.createGroup(name, false) { done += it }
        await("channel") { done.isNotEmpty() && service.uiState.groups.isNotEmpty() }
    }

    private fun tap(v: View, action: Int) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.width / 2f, v.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsIntoWelcomeAndANewChannelOpensTalkWithIt() {
        assertNotNull(text(root, "TALK TO YOUR TEAM. ANYWHERE."))
        assertNull(text(root, "Settings"))
        click(root, "New channel")
        dialog().let { d -> views(d).filterIsInstance<EditText>().first().setText("Night crew"); click(d, "Create") }
        await("talk shows the channel") { text(root, "NIGHT CREW") != null }
        assertNull(text(root, "TALK TO YOUR TEAM. ANYWHERE."))
        assertNotNull(text(root, "Settings"))
    }

    @Test
    fun aJoinLinkJoinsAndACheckpointWithTheNonceIsSent() {
        val peer = Peer("Ana", server.relayUrl)
        val link = peer.call { it.inviteLink(it.createGroup("Dock", Util.nowMs())) }
        activities.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        await("joined") { service.uiState.groups.any { it.name == "Dock" } }
        peer.close()

        val scans = { server.org.log.filter { it.optString("t") == "scan" } }
        val scan = { nonce: String -> Intent().putExtra(QrScanActivity.EXTRA_CHECKPOINT, "gate").putExtra(QrScanActivity.EXTRA_NONCE, nonce) }
        activities.newIntent(scan("not-this-process"))
        activities.newIntent(scan(QrScanActivity.NONCE))
        await("scan at the org") { scans().isNotEmpty() }
        Thread.sleep(200)
        assertEquals(listOf("gate"), scans().map { it.optString("code") })
    }

    @Test
    fun tapToTalkFromSettingsMakesOneTapTalkAndTheNextStop() {
        channel("Crew")
        activities.get().showTab(MainActivity.TAB_SETTINGS)
        click(root, "Tap to talk")
        assertTrue(service.prefs.tapToTalk)
        activities.get().showTab(MainActivity.TAB_TALK)
        val button = views(root).filterIsInstance<TalkButton>().first()
        tap(button, MotionEvent.ACTION_DOWN); tap(button, MotionEvent.ACTION_UP)
        await("on air after the tap") { service.uiState.transmitting }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("still on air after release", service.uiState.transmitting)
        tap(button, MotionEvent.ACTION_DOWN); tap(button, MotionEvent.ACTION_UP)
        await("off air after the second tap") { !service.uiState.transmitting }
    }

    @Test
    fun aFallWithManDownOnAsksAndImOkClearsIt() {
        channel("Crew")
        activities.get().showTab(MainActivity.TAB_SETTINGS)
        click(root, "Man down")
        await("policy at the core") { service.uiState.safety?.policy?.manDown == true }
        service.withCore({ c -> c.setSafetyInputs(FfiMotionEvent.FREE_FALL, Util.nowMs()) })
        await("the prompt") { text(root, "FALL DETECTED") != null }
        assertTrue(text(root, "SOS goes out in 30 s") != null || text(root, "SOS goes out in 29 s") != null)
        click(root, "I'm OK")
        await("cleared") { text(root, "FALL DETECTED") == null }
        assertEquals(FfiSafetyPhase.Idle, service.uiState.safety?.phase)
        assertFalse(service.uiState.ownSosActive)
    }
}
