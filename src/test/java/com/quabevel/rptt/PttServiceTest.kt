package com.quabevel.rptt

import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import stubs.server.StubServer
import uniffi.ptt_ffi.FfiEvent
import uniffi.ptt_ffi.FfiRelayStatus
import uniffi.ptt_ffi.FfiTone

/** The talk, channel and text jobs (J3-J9) through the service, against the relay stand-in and a peer. */
@RunWith(RobolectricTestRunner::class)
class PttServiceTest {
    private lateinit var server: StubServer
    private lateinit var controller: ServiceController<PttService>
    private lateinit var service: PttService
    private val peers = ArrayList<Peer>()
    /** Loud PCM this device's speaker played. */
    private val played = CopyOnWriteArrayList<ByteArray>()

    @Before
    fun startServiceOnTheRelay() {
        server = StubServer(orgFile = File("stubs/server/org.json")).start()
        Prefs(RuntimeEnvironment.getApplication()).apply { displayName = "Me"; relayUrl = server.relayUrl }
        // The microphone hears a tone, paced like a real one.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size / 32L)
                Peer.tone().copyInto(b, off, 0, minOf(size, 640))
                return minOf(size, 640)
            }
        })
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> if (data.any { it.toInt() !in -2..2 }) played += data }
        controller = Robolectric.buildService(PttService::class.java).create()
        service = controller.get()
        await("relay ready") { service.uiState.relayStatus == FfiRelayStatus.READY }
    }

    @After
    fun stop() {
        peers.forEach { it.close() }
        controller.destroy()
        server.stop()
    }

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs a service call that answers through a callback and returns the answer. */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        val box = ArrayList<T>()
        call { box += it }
        await("an answer") { box.isNotEmpty() }
        return box[0]
    }

    /** Creates a channel here, and a peer joins it from its invite link. */
    private fun channelWithPeer(name: String = "Crew"): Pair<String, Peer> {
        assertEquals(null, answer<String?> { service.createGroup(name, false, it) })
        val hex = service.uiState.activeHex!!
        val link = answer<String> { service.inviteLink(hex, it) }
        val peer = Peer("Ana", server.relayUrl).also { peers += it }
        await("peer on the relay") { peer.events.any { it is FfiEvent.RelayStatus && it.status == FfiRelayStatus.READY } }
        peer.call { it.setActiveGroup(it.join(link, Util.nowMs()), Util.nowMs()) }
        await("both see each other") {
            service.uiState.groups.any { g -> g.members.any { it.name == "Ana" } } &&
                peer.call { c -> c.groups().any { g -> g.members.any { it.name == "Me" } } }
        }
        return hex to peer
    }

    @Test
    fun createdChannelIsActiveAndThePeerJoinsFromItsInvite() {
        val (hex, peer) = channelWithPeer()
        val g = service.uiState.groups.single()
        assertEquals("Crew", g.name)
        assertTrue(g.active)
        assertEquals(hex, Util.hex(peer.call { c -> c.groups().single().id }))
    }

    @Test
    fun talkReachesThePeerAndThePeersTalkShowsHere() {
        val (hex, peer) = channelWithPeer()
        service.pttDown()
        await("on air") { service.uiState.transmitting }
        await("the peer hears it") { peer.call { c -> c.fillSpeakerBytes(320, Util.nowMs()).realSamples > 0u } }
        service.pttUp()
        await("off air") { !service.uiState.transmitting && service.uiState.voices.any { it.mine } }

        peer.call { it.pttDown(Util.nowMs()) }
        repeat(3) { peer.call { it.pushMicBytes(Peer.tone(), Util.nowMs()) } }
        await("the peer shows as talking") { service.uiState.talking[hex] == "Ana" }
        assertEquals("Ana is talking", service.uiState.floorText)
        await("its voice plays here") { played.isNotEmpty() }

        // The floor is busy: pressing talk is refused with a busy tone and no air time.
        service.pttDown()
        await("refused") { service.uiState.floorText == "Ana is talking" && !service.uiState.transmitting }
        peer.call { it.pttUp(Util.nowMs()) }
        await("channel clear") { service.uiState.floorText == "Channel clear" }
        assertFalse(service.uiState.transmitting)
    }

    @Test
    fun textsStatusesAndPrivateTextsArriveBothWaysWithDelivery() {
        val (hex, peer) = channelWithPeer()
        assertEquals(null, answer<String?> { service.sendText("Gate 3 is open", it) })
        await("delivered") { service.uiState.chat.any { it.mine && it.text == "Gate 3 is open" && it.delivery == "Delivered" } }
        assertTrue(peer.events.any { it is FfiEvent.TextReceived && it.text == "Gate 3 is open" && it.fromName == "Me" })

        assertEquals(null, answer<String?> { service.sendStatus(6, it) })
        await("status at the peer") { peer.events.any { it is FfiEvent.StatusReceived && it.code.toInt() == 6 && it.urgent } }
        assertEquals("Need help", service.uiState.chat.last().text)

        val peerHex = Util.hex(peer.call { it.deviceId() })
        assertEquals(null, answer<String?> { service.sendPrivateText(peerHex, "Just you", it) })
        await("private at the peer") { peer.events.any { it is FfiEvent.TextReceived && it.group == null && it.text == "Just you" } }

        peer.call { it.sendText(Util.unhex(hex), "On my way", Util.nowMs()) }
        peer.call { it.sendPrivateText(Util.unhex(Util.hex(service.core!!.deviceId())), "Back to you", Util.nowMs()) }
        await("both here") {
            service.uiState.chat.any { it.groupHex == hex && it.fromName == "Ana" && it.text == "On my way" } &&
                service.uiState.chat.any { it.peerHex == peerHex && it.text == "Back to you" }
        }
    }

    @Test
    fun replayPlaysTheLastReceivedBurstAgain() {
        val (hex, peer) = channelWithPeer()
        peer.talk(10)
        await("burst kept") { service.uiState.voices.any { !it.mine && it.playable } }
        played.clear()
        service.replayLast(hex)
        val id = service.uiState.voices.last { !it.mine }.id
        await("playing") { service.uiState.playingBurst == id }
        await("heard again") { played.isNotEmpty() }
        service.toggleBurst(id)
        await("stopped") { service.uiState.playingBurst == -1 }
    }

    @Test
    fun switchingAlsoListenAndLeaving() {
        val (crew, _) = channelWithPeer()
        assertEquals(null, answer<String?> { service.createGroup("Night", true, it) })
        val night = service.uiState.activeHex!!
        assertTrue(night != crew)
        service.setActiveGroup(crew)
        await("crew active") { service.uiState.activeHex == crew }
        assertEquals(null, answer<String?> { service.setSecondaryGroup(night, it) })
        await("also listening") { service.uiState.groups.single { Util.hex(it.id) == night }.secondary }
        assertEquals(night, service.prefs.secondaryGroup)
        assertEquals(null, answer<String?> { service.leaveGroup(night, it) })
        await("left") { service.uiState.groups.none { Util.hex(it.id) == night } }
        assertEquals("", service.prefs.secondaryGroup)
    }

    @Test
    fun withoutAChannelOrWithABadLinkTheActionIsRefused() {
        assertEquals("No active channel", answer<String?> { service.sendText("hello", it) })
        assertEquals("No active channel", answer<String?> { service.sendStatus(1, it) })
        assertNotNull(answer<String?> { service.join("rptt://join#nothing", it) })
        assertTrue(service.uiState.groups.isEmpty())
    }
}
