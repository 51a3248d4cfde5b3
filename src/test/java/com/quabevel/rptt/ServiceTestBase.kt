package com.quabevel.rptt

import java.io.File
import com.quabevel.rptt.Screens.answer
import com.quabevel.rptt.Screens.await
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import stubs.server.StubServer
import uniffi.ptt_ffi.FfiEvent
import uniffi.ptt_ffi.FfiRelayStatus

/** The service started as the app starts it, on the relay stand-in, with peers of its own on the same relay. */
abstract class ServiceTestBase {
    lateinit var server: StubServer
    lateinit var controller: ServiceController<PttService>
    lateinit var service: PttService
    val peers = ArrayList<Peer>()
    /** Loud PCM this device's speaker played. */
    val played = CopyOnWriteArrayList<ByteArray>()

    open fun newServer() = StubServer(orgFile = File("stubs/server/org.json")).start()

    /** Set before the service starts (permissions, sensors, prefs). */
    open fun beforeStart() {}

    @Before
    fun startServiceOnTheRelay() {
        server = newServer()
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
        beforeStart()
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


    /** Creates a channel here, and a peer joins it from its invite link. */
    fun channelWithPeer(name: String = "Crew"): Pair<String, Peer> {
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
}
