/*
 * Exercises MainActivity as Android would start it, against the base's running service and stub
 * server. openTheApp binds the activity to that service and builds it through setup, and
 * closeTheApp tears it down after each test. Tests act through views, intents and touch events.
 * They then await uiState or on-screen text, because the service answers asynchronously.
 */
package com.quabevel.rptt

import com.quabevel.rptt.Screens.await
import com.quabevel.rptt.Screens.answer
import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.quabevel.rptt.Screens.click
import com.quabevel.rptt.Screens.text
import com.quabevel.rptt.Screens.views
import com.quabevel.rptt.ui.QrScanActivity
import com.quabevel.rptt.ui.TalkButton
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import uniffi.ptt_ffi.FfiSafetyPhase

/** The shell's jobs through MainActivity as Android starts it, on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServiceTestBase() {
    private lateinit var activities: ActivityController<MainActivity>
    /**
     * A getter, so each read takes the decor view of the activity the controller holds at that
     * moment.
     */
    private val root: View get() = activities.get().window.decorView
    private val sensors get() = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)!!

    /**
     * Added in beforeStart, so the accelerometer is already registered with the sensor shadow when
     * the service starts.
     */
    override fun beforeStart() { shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)) }

    @Before
    fun openTheApp() {
        val app = RuntimeEnvironment.getApplication()
        // Android creates the service for the activity's bind: here it is the one the base started.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PttService::class.java), service.onBind(null))
        activities = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * The trailing let {} makes the expression body return Unit, because JUnit runs only methods
     * that return void.
     */
    @After
    fun closeTheApp() = activities.pause().stop().destroy().let {}

    /**
     * The newest dialog's window, where a dialog's own fields and buttons live.
     */
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Creates a channel through the service directly and asserts that the callback was handed
     * null, which these tests treat as success.
     */
    private fun channel(name: String) = assertNull(answer<String?> { service.createGroup(name, false, it) })

    /**
     * Sends one event at the view's centre, with down time and event time equal. It then idles the
     * main looper so that handlers posted by the touch run before the next step.
     */
    private fun tap(v: View, action: Int) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.width / 2f, v.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsIntoWelcomeAndANewChannelOpensTalkWithIt() {
        // With no channel yet, the app opens on Welcome; the Settings tab appears only once a
        // channel exists, as the last assertion shows.
        assertNotNull(text(root, "TALK TO YOUR TEAM. ANYWHERE."))
        // Android may put the app to sleep here: the explainer shows once.
        assertNotNull(text(dialog(), "Stay reachable"))
        assertTrue(service.prefs.backgroundAsked)
        assertNull(text(root, "Settings"))
        // The mesh radios' permissions are asked for with the rest.
        assertTrue(shadowOf(activities.get()).lastRequestedPermission.requestedPermissions.toList().containsAll(listOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.NEARBY_WIFI_DEVICES)))
        click(root, "New channel")
        // The dialog's first EditText takes the name; Talk shows it upper-cased, so "Night crew"
        // appears as "NIGHT CREW".
        dialog().let { d -> views(d).filterIsInstance<EditText>().first().setText("Night crew"); click(d, "Create") }
        await("talk shows the channel") { text(root, "NIGHT CREW") != null }
        assertNull(text(root, "TALK TO YOUR TEAM. ANYWHERE."))
        assertNotNull(text(root, "Settings"))
    }

    @Test
    fun joinAndEnrollLinksDoTheirJobAndOnlyACheckpointWithTheNonceIsSent() {
        // The peer is a separate core on the same relay. Her invite link, opened as an ACTION_VIEW
        // intent, must make this device join her "Dock" channel.
        val peer = Peer("Ana", server.relayUrl).also { peers += it }
        val link = peer.call { it.inviteLink(it.createGroup("Dock", Util.nowMs())) }
        activities.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        await("joined") { service.uiState.groups.any { it.name == "Dock" } }
        // An org invite issued by the stub server enrolls the device; the org name awaited below
        // comes from that server's org file.
        activities.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(server.org.issueInvite())))
        await("enrolled") { service.uiState.orgName == "Harbour Works" }

        // Builds a checkpoint-scan result. Only the second intent carries QrScanActivity.NONCE,
        // and the log check below expects exactly one "scan" entry, so the first intent must not
        // be sent.
        val scan = { nonce: String -> Intent().putExtra(QrScanActivity.EXTRA_CHECKPOINT, "gate").putExtra(QrScanActivity.EXTRA_NONCE, nonce) }
        activities.newIntent(scan("not-this-process"))
        activities.newIntent(scan(QrScanActivity.NONCE))
        await("checked") { ShadowToast.getTextOfLatestToast() == "Main gate checked · 1 of 3 in Night round" }
        assertEquals(listOf("gate"), server.org.log.filter { it.optString("t") == "scan" }.map { it.optString("code") })
    }

    @Test
    fun tapToTalkFromSettingsMakesOneTapTalkAndTheNextStop() {
        channel("Crew")
        activities.get().showTab(MainActivity.TAB_SETTINGS)
        click(root, "Tap to talk")
        assertTrue(service.prefs.tapToTalk)
        // With tap-to-talk on, one full down-up tap keys the channel, and the release does not
        // unkey it.
        activities.get().showTab(MainActivity.TAB_TALK)
        val button = views(root).filterIsInstance<TalkButton>().first()
        tap(button, MotionEvent.ACTION_DOWN); tap(button, MotionEvent.ACTION_UP)
        await("on air after the tap") { service.uiState.transmitting }
        // Sleeping, then idling, lets any work delayed after the release run before the check that
        // transmission continues.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("still on air after release", service.uiState.transmitting)
        tap(button, MotionEvent.ACTION_DOWN); tap(button, MotionEvent.ACTION_UP)
        await("off air after the second tap") { !service.uiState.transmitting }
    }

    /**
     * Overrides the class qualifiers with a phone-sized screen, so the on-air panel gets a real
     * width and height for the swipe.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun aSwipeAcrossTheOnAirPanelSwitchesTheChannel() {
        channel("Crew"); channel("Dock")
        service.pttDown()
        await("on air") { text(root, "ON AIR") != null }
        // The panel is the parent of the "ON AIR" label.
        val panel = text(root, "ON AIR")!!.parent as View
        // getLocationInWindow gives the panel's offset in window coordinates, which is what the
        // root's dispatchTouchEvent expects.
        val at = IntArray(2).also { panel.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        // Down at 90%, move at 50% and up at 10% of the panel width, at its vertical middle and 50
        // ms apart under one down time: a right-to-left swipe. The await expects Crew, not the
        // last-created Dock, to be active afterwards.
        listOf(MotionEvent.ACTION_DOWN to 0.9f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 0.1f).forEachIndexed { i, (action, x) ->
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50L, action, at[0] + panel.width * x, at[1] + panel.height / 2f, 0))
        }
        await("the other channel") { service.uiState.groups.single { it.name == "Crew" }.active }
        // Unkeys, so the service is not left transmitting.
        service.pttUp()
    }

    @Test
    fun theOrgsConfigHidesSettingsPinsTheAppAndLocksTheRowsItSets() {
        channel("Crew")
        activities.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(server.org.issueInvite())))
        await("enrolled") { service.uiState.managed != null }
        // After enrolment the stub org has a single member, this device, so single() yields the
        // target of both pushes.
        val me = server.org.members.keys.single()
        val lockTask = { RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)!!.lockTaskModeState }
        // kiosk true should pin the app in lock task mode, and allow_settings false should hide
        // the Settings tab; talk_mode "hold" is kept in both pushes.
        server.org.push("""{"t":"config","settings":{"talk_mode":"hold","kiosk":true,"allow_settings":false}}""", me)
        await("no Settings tab") { text(root, "Settings") == null }
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTask())
        // The next config drops kiosk, which releases lock task mode. talk_mode "hold" still locks
        // the Tap to talk row, so clicking it leaves the pref false.
        server.org.push("""{"t":"config","settings":{"talk_mode":"hold","allow_settings":true}}""", me)
        await("Settings back") { text(root, "Settings") != null }
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTask())
        activities.get().showTab(MainActivity.TAB_SETTINGS)
        click(root, "Tap to talk")
        assertFalse(service.prefs.tapToTalk)
    }

    @Test
    fun aFallWithManDownOnAsksAndImOkClearsIt() {
        channel("Crew")
        activities.get().showTab(MainActivity.TAB_SETTINGS)
        click(root, "Man down")
        // Two awaits: the core's safety policy must take the toggle, and the service must register
        // an accelerometer listener. An event sent before that would reach no listener.
        await("policy at the core") { service.uiState.safety?.policy?.manDown == true }
        await("motion watch armed") { shadowOf(sensors).listeners.isNotEmpty() }
        // A reading of (0, 0, 40) m/s² is about four times gravity on one axis; the timestamp is
        // in nanoseconds, here 1 s.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!).setValues(floatArrayOf(0f, 0f, 40f)).setTimestamp(1_000_000_000L).build())
        await("the prompt") { text(root, "FALL DETECTED") != null }
        // The prompt counts down from 30 s; either 30 or 29 is accepted, since a second may tick
        // before the check.
        assertTrue(text(root, "SOS goes out in 30 s") != null || text(root, "SOS goes out in 29 s") != null)
        click(root, "I'm OK")
        await("cleared") { text(root, "FALL DETECTED") == null }
        assertEquals(FfiSafetyPhase.Idle, service.uiState.safety?.phase)
        assertFalse(service.uiState.ownSosActive)
    }
}
