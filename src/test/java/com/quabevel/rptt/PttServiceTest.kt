/*
 * Drives the service, started by ServiceTestBase on the stub relay, through talk, channel and text
 * jobs against a second device named "Ana" that joins through channelWithPeer. Each test acts
 * through the service's public calls, then polls uiState or the peer's recorded events with await,
 * which idles the main looper until the condition holds or throws after 15 s. Callback-style calls
 * are made blocking with answer: the tests expect null on success and the refusal text otherwise.
 * The base class feeds the microphone a tone and collects every loud buffer this device's speaker
 * writes into played, so audio is checked in both directions.
 */
package com.quabevel.rptt

import com.quabevel.rptt.Screens.await
import com.quabevel.rptt.Screens.answer
import android.media.AudioTrack
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import uniffi.ptt_ffi.FfiEvent
import uniffi.ptt_ffi.FfiFloor
import uniffi.ptt_ffi.SpeakerChunk

/** The talk, channel and text jobs through the service, against the relay stand-in and a peer. */
@RunWith(RobolectricTestRunner::class)
class PttServiceTest : ServiceTestBase() {

    @Test
    fun createdChannelIsActiveAndThePeerJoinsFromItsInvite() {
        val (hex, peer) = channelWithPeer()
        // single() also asserts that the new channel is the only group here.
        val g = service.uiState.groups.single()
        assertEquals("Crew", g.name)
        assertTrue(g.active)
        // The peer returns its group id as bytes, so it is hex-encoded before comparing it with
        // the hex the service handed out.
        assertEquals(hex, Util.hex(peer.call { c -> c.groups().single().id }))
    }

    @Test
    fun talkReachesThePeerAndThePeersTalkShowsHere() {
        val (hex, peer) = channelWithPeer()
        service.pttDown()
        await("on air") { service.uiState.transmitting }
        // Each poll pulls 320 samples from the peer's speaker; the wait ends once a pull reports
        // more than zero realSamples.
        await("the peer hears it") { peer.call { c -> c.fillSpeakerBytes(320, Util.nowMs()).realSamples > 0u } }
        service.pttUp()
        // Once the press ends, this device's own burst shows in voices with mine set.
        await("off air") { !service.uiState.transmitting && service.uiState.voices.any { it.mine } }

        // Once the peer has heard the release (a press before that is refused), it keeps talking
        // while each wait polls.
        await("the peer hears the floor free") { (peer.events.lastOrNull { it is FfiEvent.FloorChanged } as? FfiEvent.FloorChanged)?.state == FfiFloor.Idle }
        peer.call { it.pttDown(Util.nowMs()) }
        // Each evaluation pushes one more tone buffer into the peer's microphone before it checks
        // that this channel shows Ana as talking, so every later wait that calls talking keeps the
        // peer's audio flowing.
        val talking = { peer.call { it.pushMicBytes(Peer.tone(), Util.nowMs()) }; service.uiState.talking[hex] == "Ana" }
        await("the peer shows as talking", talking)
        assertEquals("Ana is talking", service.uiState.floorText)
        await("its voice plays here") { talking() && played.isNotEmpty() }

        // The floor is busy: pressing talk is refused with a busy tone and no air time.
        service.pttDown()
        // talking() goes first so the peer keeps sending while the refused press is checked: the
        // floor text is unchanged and transmitting stays false.
        await("refused") { talking() && service.uiState.floorText == "Ana is talking" && !service.uiState.transmitting }
        peer.call { it.pttUp(Util.nowMs()) }
        // Only after the peer releases does the floor text become "Channel clear".
        await("channel clear") { service.uiState.floorText == "Channel clear" }
        assertFalse(service.uiState.transmitting)
    }

    @Test
    fun aQuickMicRestartRecordsOnceAndADeadOutputIsNotSpun() {
        // Counts how often the engine's speaker supplier is called.
        val pulls = AtomicInteger()
        // The supplier returns 640 zero bytes labelled as 320 samples, which is 2 bytes per
        // sample.
        val engine = AudioEngine({}, { pulls.incrementAndGet(); SpeakerChunk(ByteArray(640), 320u) })
        // Counts live threads named rptt-capture.
        val capturing = { Thread.getAllStackTraces().keys.count { it.name == "rptt-capture" && it.isAlive } }
        engine.startCapture()
        Thread.sleep(100)
        // A stop followed at once by a start; after 200 ms exactly one capture thread may be
        // alive, and the engine must still report capturing.
        engine.stopCapture(); engine.startCapture()
        Thread.sleep(200)
        assertEquals(1, capturing())
        assertTrue(engine.isCapturing)

        // The output track dies (a lost audio server): the loop stops pulling the speaker.
        var track: AudioTrack? = null
        // Keeps the first track that writes data; later writes leave it unchanged because of the
        // track ?: t.
        ShadowAudioTrack.addAudioDataListener { t, _, _ -> track = track ?: t }
        engine.start(); engine.setReceiving(true)
        await("playing") { track != null }
        // Releasing the track from outside makes the output dead while the engine keeps running.
        track!!.release()
        Thread.sleep(100)
        val after = pulls.get()
        Thread.sleep(200)
        // After a 100 ms settle, the next 200 ms may see fewer than 5 speaker pulls, so the
        // playback loop must not keep spinning on the dead track.
        assertTrue("${pulls.get() - after} pulls from a dead track", pulls.get() - after < 5)
        // This engine was built directly by the test, not by the service, so the test shuts it
        // down itself.
        engine.shutdown()
    }

    @Test
    fun onceTheRelaysUdpIngressAnswersTalkGoesAsDatagramsAndPlaysAtThePeer() {
        val (_, peer) = channelWithPeer()
        // Talk starts only after the service reports that relay UDP is active, so the burst is
        // sent as datagrams.
        await("relay UDP active") { service.uiState.relayUdp }
        service.pttDown()
        await("the peer hears it") { peer.call { c -> c.fillSpeakerBytes(320, Util.nowMs()).realSamples > 0u } }
        service.pttUp()
        // The relay counts datagrams per sender device hex; a missing key counts as 0.
        assertTrue((server.relay.datagrams[Util.hex(service.core!!.deviceId())] ?: 0) > 0)
    }

    @Test
    fun textsStatusesAndPrivateTextsArriveBothWaysWithDelivery() {
        val (hex, peer) = channelWithPeer()
        assertEquals(null, answer<String?> { service.sendText("Gate 3 is open", it) })
        await("delivered") { service.uiState.chat.any { it.mine && it.text == "Gate 3 is open" && it.delivery == "Delivered" } }
        await("text at the peer") { peer.events.any { it is FfiEvent.TextReceived && it.text == "Gate 3 is open" && it.fromName == "Me" } }

        assertEquals(null, answer<String?> { service.sendStatus(6, it) })
        // Status code 6 reaches the peer flagged urgent, and the local chat shows it as "Need
        // help".
        await("status at the peer") { peer.events.any { it is FfiEvent.StatusReceived && it.code.toInt() == 6 && it.urgent } }
        assertEquals("Need help", service.uiState.chat.last().text)

        val peerHex = Util.hex(peer.call { it.deviceId() })
        // A private text goes to the peer's device hex and arrives with no group.
        assertEquals(null, answer<String?> { service.sendPrivateText(peerHex, "Just you", it) })
        await("private at the peer") { peer.events.any { it is FfiEvent.TextReceived && it.group == null && it.text == "Just you" } }

        // The peer's calls take raw id bytes, so the channel hex is unhexed first.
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
        // Crew is the channel in front, so this burst is not marked missed.
        assertFalse(service.uiState.voices.last { !it.mine }.missed)
        // Only the replay's audio should count as heard again.
        played.clear()
        service.replayLast(hex)
        val id = service.uiState.voices.last { !it.mine }.id
        // playingBurst holds the id of the burst that is playing; -1 means none.
        await("playing") { service.uiState.playingBurst == id }
        await("heard again") { played.isNotEmpty() }
        // Toggling the burst that is playing stops it.
        service.toggleBurst(id)
        await("stopped") { service.uiState.playingBurst == -1 }
    }

    @Test
    fun switchingAlsoListenAndLeaving() {
        val (crew, peer) = channelWithPeer()
        assertEquals(null, answer<String?> { service.createGroup("Night", true, it) })
        // Creating Night makes it the active channel.
        val night = service.uiState.activeHex!!
        assertTrue(night != crew)
        // Talk on a channel that is not in front is a missed burst.
        peer.talk(10)
        // The peer talks on Crew while Night is in front, so the burst is recorded as missed and
        // not heard.
        await("missed on Crew") { service.uiState.voices.any { it.groupHex == crew && it.missed && !it.heard } }
        service.setActiveGroup(crew)
        await("crew active") { service.uiState.activeHex == crew }
        assertEquals(null, answer<String?> { service.setSecondaryGroup(night, it) })
        await("also listening") { service.uiState.groups.single { Util.hex(it.id) == night }.secondary }
        // The secondary channel is kept in prefs; leaving that channel clears it to an empty
        // string.
        assertEquals(night, service.prefs.secondaryGroup)
        assertEquals(null, answer<String?> { service.leaveGroup(night, it) })
        await("left") { service.uiState.groups.none { Util.hex(it.id) == night } }
        assertEquals("", service.prefs.secondaryGroup)
    }

    @Test
    fun withoutAChannelOrWithABadLinkTheActionIsRefused() {
        assertEquals("No active channel", answer<String?> { service.sendText("hello", it) })
        assertEquals("No active channel", answer<String?> { service.sendStatus(1, it) })
        // A join link with no usable data gets a refusal text, and no group is added.
        assertNotNull(answer<String?> { service.join("rptt://join#nothing", it) })
        assertTrue(service.uiState.groups.isEmpty())
    }
}
