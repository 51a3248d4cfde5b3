/*
 * Checks the service's alert and field features against peers on the relay: direct calls with and
 * without auto-answer, SOS both ways with acknowledgement, roll calls, man-down from an
 * accelerometer impact, location sharing both ways, the talk key, and the free-tier notice on a
 * full channel. The service and relay come from ServiceTestBase. Most tests start from its
 * channelWithPeer(), which gives the channel hex and a Peer, then act on one side and await
 * uiState or peer events on the other.
 */
package com.quabevel.rptt

import com.quabevel.rptt.Screens.await
import com.quabevel.rptt.Screens.answer
import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import uniffi.ptt_ffi.FfiEvent
import uniffi.ptt_ffi.FfiLocationMode
import uniffi.ptt_ffi.FfiLocationSample
import uniffi.ptt_ffi.FfiMotion
import uniffi.ptt_ffi.FfiSafetyPolicy
import uniffi.ptt_ffi.FfiSafetyReason

/** Calls, SOS, roll call, safety, location, keys and the free-tier notice through the service. */
@RunWith(RobolectricTestRunner::class)
class PttServiceAlertsTest : ServiceTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Grants fine location and adds an accelerometer to the shadow SensorManager, which the
     * man-down test later gets through getDefaultSensor.
     */
    override fun beforeStart() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }

    /**
     * The service's device id as hex. Peers take it back as raw bytes through Util.unhex.
     */
    private fun myHex() = Util.hex(service.core!!.deviceId())

    @Test
    fun aCallRingsIsAnsweredAndEnded() {
        val (_, peer) = channelWithPeer()
        peer.call { it.requestCall(Util.unhex(myHex()), Util.nowMs()) }
        await("ringing") { service.uiState.call?.ringing == true }
        val call = service.uiState.call!!
        assertEquals("Ana", call.peerName)
        service.answerCall(call.groupHex)
        // Answering also makes the call's group the active channel.
        await("answered") { service.uiState.call?.ringing == false && service.uiState.activeHex == call.groupHex }
        service.endCall(call.groupHex)
        await("ended here") { service.uiState.call == null }
        await("ended there") { peer.events.any { it is FfiEvent.CallEnded } }
    }

    @Test
    fun withAutoAnswerACallIsTakenWithoutRinging() {
        // Set before the peer calls, so the call is taken on arrival and never shows as ringing.
        service.prefs.autoAnswerCalls = true
        val (_, peer) = channelWithPeer()
        peer.call { it.requestCall(Util.unhex(myHex()), Util.nowMs()) }
        await("answered") { service.uiState.call?.let { !it.ringing && it.groupHex == service.uiState.activeHex } == true }
        assertEquals("Ana", service.uiState.call!!.peerName)
    }

    @Test
    fun sosReachesThePeerAndItsAckComesBackNamed() {
        val (hex, peer) = channelWithPeer()
        service.sosTrigger()
        await("own SOS on") { service.uiState.ownSosActive }
        // The SOS may already have reached the peer by the time the own-SOS flag is seen, so the
        // wait runs only when it has not.
        val got = (peer.events.firstOrNull { it is FfiEvent.SosReceived } ?: run {
            await("SOS at the peer") { peer.events.any { it is FfiEvent.SosReceived } }
            peer.events.first { it is FfiEvent.SosReceived }
        }) as FfiEvent.SosReceived
        assertEquals("Me", got.fromName)
        peer.call { it.sosAck(got.from, got.sosId, Util.nowMs()) }
        await("acked by Ana") { service.uiState.ownSosAckedBy == "Ana" }
        service.sosCancel()
        await("cancelled") { !service.uiState.ownSosActive }
        // Cancelling stops the SOS, but the acknowledger's name stays until the own alert is
        // dismissed.
        service.sosDismissOwn()
        await("closed") { service.uiState.ownSosAckedBy == null }

        // The other way: the peer's SOS shows here, is acknowledged, and the peer hears who.
        peer.call { it.sosTrigger(Util.nowMs()) }
        await("alert here") { service.uiState.sosAlerts.any { it.fromName == "Ana" && it.groupHex == hex } }
        val alert = service.uiState.sosAlerts.single()
        service.sosAck(alert)
        await("acked") { alert.acked }
        await("peer told") { peer.events.any { it is FfiEvent.SosAcked && it.byName == "Me" } }
        service.sosDismiss(alert)
        await("dismissed") { service.uiState.sosAlerts.isEmpty() }
    }

    @Test
    fun aRollCallIsAnsweredAndOursCountsTheAnswers() {
        val (hex, peer) = channelWithPeer()
        peer.call { it.startRollCall(Util.unhex(hex), Util.nowMs()) }
        await("asked") { service.uiState.rollCall?.fromName == "Ana" }
        assertFalse(service.uiState.rollCall!!.answered)
        // A null answer means the request was accepted; the answered flag then shows up through
        // uiState.
        assertNull(answer<String?> { service.answerRollCall(hex, it) })
        await("answered") { service.uiState.rollCall?.answered == true }
        await("answer at Ana") { peer.call { c -> c.rollCall(Util.unhex(hex)).answered.any { it.name == "Me" } } }

        assertNull(answer<String?> { service.startRollCall(it) })
        // Right after our roll call starts, the peer counts as missing, and moves to answered once
        // it replies.
        await("ours, Ana missing") { service.uiState.myRollCall?.missing?.any { it.name == "Ana" } == true }
        await("asked of Ana") { peer.events.any { it is FfiEvent.RollCallRequested && it.fromName == "Me" } }
        peer.call { it.answerRollCall(Util.unhex(hex), Util.nowMs()) }
        await("Ana answered") { service.uiState.myRollCall?.answered?.any { it.name == "Ana" } == true }
    }

    @Test
    fun anImpactRaisesTheManDownPreAlertAndImOkClearsIt() {
        // Arms the motion watch; the wait below holds until the service has registered a sensor
        // listener.
        service.setUserSafety(FfiSafetyPolicy(true, false, null, null, 30u, false))
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        await("motion watch armed") { shadowOf(sm).listeners.isNotEmpty() }
        val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
        // 40 m/s² on one axis is far above the roughly 9.8 m/s² of gravity at rest.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accel).setValues(floatArrayOf(0f, 0f, 40f)).setTimestamp(1_000_000_000L).build())
        await("pre-alert") { service.uiState.safetyAlert?.reason == FfiSafetyReason.MAN_DOWN }
        service.safetyAnswerOk()
        await("cleared") { service.uiState.safetyAlert == null }
        // Answering OK clears the pre-alert without raising an SOS.
        assertFalse(service.uiState.ownSosActive)
    }

    @Test
    fun locationsGoBothWaysByEachOnesMode() {
        val (hex, peer) = channelWithPeer()
        service.setUserLocationMode(hex, FfiLocationMode.ALWAYS_HIGH_DETAIL)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A GPS fix with 8 m accuracy is fed to the shadow LocationManager after sharing is set to
        // high detail for this channel.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 44.4268; longitude = 26.1025; accuracy = 8f; time = System.currentTimeMillis()
        })
        await("my fix") { service.uiState.myPos != null }
        assertEquals("Location shared with Crew", service.uiState.locationNote)
        await("at the peer") { peer.events.any { it is FfiEvent.LocationReceived && it.fromName == "Me" } }

        peer.call { c ->
            c.setUserLocationMode(Util.unhex(hex), FfiLocationMode.ALWAYS_HIGH_DETAIL)
            // 455_000_000 comes back as lat 45.5 below, so samples are in units of 1e-7 degrees.
            // The tick makes the peer send right away.
            c.setLocationInputs(FfiLocationSample(455_000_000, 255_000_000, 5u, null, null, Util.nowMs()),
                FfiMotion.STILL, null, false, Util.nowMs())
            c.tick(Util.nowMs())
        }
        await("Ana's position") { service.uiState.memberPos.values.any { it.name == "Ana" && it.lat == 45.5 } }
    }

    @Test
    fun aTalkKeyStartsAndStopsTalk() {
        channelWithPeer()
        // Volume down with true starts talk and with false stops it.
        service.inputKey(KeyEvent.KEYCODE_VOLUME_DOWN, true)
        await("on air") { service.uiState.transmitting }
        service.inputKey(KeyEvent.KEYCODE_VOLUME_DOWN, false)
        await("off air") { !service.uiState.transmitting }
    }

    @Test
    fun aFullChannelShowsTheFreeTierNoticeOnce() {
        val owner = Peer("P1", server.relayUrl).also { peers += it }
        await("owner on the relay") { owner.events.any { it is FfiEvent.RelayStatus } }
        val gid = owner.call { it.createGroup("Full", Util.nowMs()) }
        val link = owner.call { it.inviteLink(gid) }
        (2..5).forEach { n ->
            val p = Peer("P$n", server.relayUrl).also { peers += it }
            await("P$n on the relay") { p.events.any { it is FfiEvent.RelayStatus } }
            p.call { it.join(link, Util.nowMs()) }
        }
        await("five members") { owner.call { c -> c.groups().single().members.size == 5 } }
        assertNull(answer<String?> { service.join(link, it) })
        await("notice") { service.uiState.freeNotice?.contains("5 people") == true }
        service.freeNoticeShown()
        await("shown") { service.uiState.freeNotice == null }
        service.leaveGroup(Util.hex(gid))
        assertNull(answer<String?> { service.join(link, it) })
        // The half-second sleep leaves time for a second notice to arrive before the check that
        // none did.
        Thread.sleep(500)
        await("not again within half a day") { service.uiState.groups.isNotEmpty() }
        assertNull(service.uiState.freeNotice)
    }
}
