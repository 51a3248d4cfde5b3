package com.quabevel.rptt

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import uniffi.ptt_ffi.FfiOpenEvent
import uniffi.ptt_ffi.FfiOpenOutput
import uniffi.ptt_ffi.OpenMesh
import uniffi.ptt_ffi.openMeshCharacteristicUuid
import uniffi.ptt_ffi.openMeshNewIdentity
import uniffi.ptt_ffi.openMeshServiceUuid

/**
 * The open mesh chat through OpenMeshActivity, started by the service, with a peer OpenMesh at
 * the far end of a Bluetooth link that Robolectric's shadows stand for.
 */
@RunWith(RobolectricTestRunner::class)
class OpenMeshActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val adapter: BluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val peer = OpenMesh(openMeshNewIdentity(), "Pat")
    private val characteristic = UUID.fromString(openMeshCharacteristicUuid())
    private lateinit var server: StubServer
    private lateinit var service: ServiceController<PttService>
    /** The frame each link last handed its peer. */
    private val heard = HashMap<BluetoothGatt, ByteArray>()

    @Before
    fun startWithOpenMeshOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(adapter).setEnabled(true)
        server = StubServer().start()
        prefs.apply { relayUrl = server.relayUrl; openMeshEnabled = true; openMeshNickname = "Me" }
        service = Robolectric.buildService(PttService::class.java).create()
    }

    @After
    fun stop() {
        service.destroy()
        server.stop()
        peer.destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** The scan finds the peer at [addr], which serves the open mesh service; the link comes up. */
    private fun linkUp(addr: String): BluetoothGatt {
        val device = adapter.getRemoteDevice(addr)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -50, 0))
        idle()
        val gatt = shadowOf(device).bluetoothGatts.last()
        val ch = BluetoothGattCharacteristic(characteristic,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        ch.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(UUID.fromString(openMeshServiceUuid()), 0).apply { addCharacteristic(ch) })
        shadowOf(gatt).notifyConnection(addr)
        idle()
        return gatt
    }

    /** The [peer] at the end of [gatt] takes in the frame this device last wrote there, if new. */
    private fun hears(gatt: BluetoothGatt, peer: OpenMesh): List<FfiOpenEvent> {
        idle()
        val b = shadowOf(gatt).latestWrittenBytes
        if (b == null || b === heard[gatt]) return emptyList()
        heard[gatt] = b
        return peer.onFrame(1u, b, Util.nowMs()).events
    }

    /** Frames from the far end of [gatt] reach this device as notifications. */
    private fun weHear(gatt: BluetoothGatt, out: FfiOpenOutput) {
        val ch = gatt.services.single().getCharacteristic(characteristic)
        out.frames.forEach { shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, ch, it.bytes) }
        idle()
    }

    private fun dialogTitle() = texts(ShadowDialog.getLatestDialog().window!!.decorView).first()

    @Test
    fun chatsWithAPeerInRange() {
        val screen = Robolectric.buildActivity(OpenMeshActivity::class.java).setup().get()
        val root = screen.window.decorView
        val input = views(root).filterIsInstance<EditText>().single()
        val send = views(root).filterIsInstance<TextView>().first { it.text.toString() == "Send" }
        assertTrue(texts(root).contains("You: Me (tap to change)  ·  0 nearby"))

        // With no link, the text stays in the field.
        input.setText("hello")
        send.performClick()
        assertEquals("NOBODY IN RANGE", dialogTitle())
        assertEquals("hello", input.text.toString())

        // A link comes up: each side announces itself, and the peer counts as nearby.
        val link = linkUp("11:22:33:44:55:66")
        val me = (hears(link, peer).single() as FfiOpenEvent.PeerUp).peer
        assertEquals("Me", me.nickname)
        weHear(link, peer.announceNow(Util.nowMs(), 1u))
        assertTrue(texts(root).contains("You: Me (tap to change)  ·  1 nearby"))

        // A text reaches the peer, and its reply shows under its nickname, verified.
        send.performClick()
        assertEquals("", input.text.toString())
        val msg = hears(link, peer).single() as FfiOpenEvent.Message
        assertEquals(listOf(me.id, "hello"), listOf(msg.fromId, msg.text))
        weHear(link, peer.sendText("hi back", Util.nowMs()))
        val shown = texts(root)
        assertTrue(shown.containsAll(listOf("hello", "hi back")))
        assertTrue(shown.any { it.startsWith("PAT  ·  ") })

        // Over the byte limit (two bytes a letter) the text is refused before the link.
        input.setText("é".repeat(OpenMeshLink.maxTextBytes() / 2 + 1))
        send.performClick()
        assertEquals("TOO LONG", dialogTitle())
        assertTrue(hears(link, peer).isEmpty())

        // A new identity (Settings) starts the link again under another id, with the screen open.
        OpenMeshLink.newIdentity(app, prefs)
        val again = (hears(linkUp("11:22:33:44:55:77"), peer).single() as FfiOpenEvent.PeerUp).peer
        assertNotEquals(me.id, again.id)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun passesFramesOnToEveryLinkButTheOneTheyCameFrom() {
        val kim = OpenMesh(openMeshNewIdentity(), "Kim")
        val toPat = linkUp("11:22:33:44:55:66")
        val toKim = linkUp("11:22:33:44:55:77")
        hears(toPat, peer)
        hears(toKim, kim)
        weHear(toPat, peer.sendText("to all", Util.nowMs()))
        assertEquals("to all", (hears(toKim, kim).single() as FfiOpenEvent.Message).text)
        // Nothing went back to Pat: its link last carried the announcement Pat already took.
        assertSame(heard[toPat], shadowOf(toPat).latestWrittenBytes)
        kim.destroy()
    }
}
