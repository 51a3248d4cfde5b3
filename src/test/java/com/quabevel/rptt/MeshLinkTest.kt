/*
 * Runs the service's Bluetooth mesh against Robolectric's Bluetooth shadows, with the test playing
 * the remote peer. scan injects an advertisement. linkUp answers the dial with a GATT server whose
 * write characteristic records frames into written. air carries those frames to a relay-less Peer
 * core and brings its frames back as notifications. A second test fills every connection slot and
 * checks that a repeat of a known node id is not dialled.
 */
package com.quabevel.rptt

import com.quabevel.rptt.Screens.await
import com.quabevel.rptt.Screens.answer
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uniffi.ptt_ffi.FfiEvent

/**
 * The BLE mesh transport: the service's BleMesh dials a peer that Robolectric's Bluetooth
 * shadows stand for, and texts cross that link alone to a peer core that is not on the relay.
 */
@RunWith(RobolectricTestRunner::class)
class MeshLinkTest : ServiceTestBase() {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /** Frames BleMesh wrote to the peer's mesh characteristic, not yet carried to the peer. */
    private val written = ConcurrentLinkedQueue<ByteArray>()

    /**
     * Only the three Bluetooth permissions are granted, while the Wi-Fi mesh is on and Wi-Fi Aware
     * is reported. The Wi-Fi status therefore names the missing Nearby devices permission.
     */
    override fun beforeStart() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, true)
        Prefs(app).wifiMeshEnabled = true
    }

    /** The scan sees a peer serving the mesh service, by default the one with the highest node id. */
    private fun scan(address: String, last: Byte = -1, rssi: Int = -50): BluetoothDevice {
        // The service must have started a scan before a result can be delivered to its callback.
        await("scanning") { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        // 128-bit UUIDs go over the air least significant byte first, so the low 64 bits are
        // written before the high, both little-endian.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BleMesh.SERVICE_UUID.leastSignificantBits).putLong(BleMesh.SERVICE_UUID.mostSignificantBits).array()
        // One advertising data structure: the length 25 covers the type byte 0x21 (service data
        // for a 128-bit UUID), the 16 UUID bytes and 8 data bytes, which are seven 0xFF bytes
        // followed by last.
        val record = ScanRecord.parseFromBytes(byteArrayOf(25, 0x21) + uuid + ByteArray(7) { -1 } + last)
        val device = adapter.getRemoteDevice(address)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, record, rssi, 0))
        return device
    }

    /** The scanned peer is dialled and the link comes up. */
    private fun linkUp(address: String = "11:22:33:44:55:66", last: Byte = -1, rssi: Int = -50): BluetoothGatt {
        val device = scan(address, last, rssi)
        await("dialled") { shadowOf(device).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(device).bluetoothGatts.single()
        // The shadow server delivers writes nowhere, so this subclass copies every value BleMesh
        // sets into written for air to carry.
        val write = object : BluetoothGattCharacteristic(BleMesh.WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0) {
            override fun setValue(value: ByteArray?): Boolean = super.setValue(value).also { value?.let { written += it } }
        }
        val notify = BluetoothGattCharacteristic(BleMesh.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // The client characteristic configuration descriptor, so that notifications on this
        // characteristic can be turned on.
        notify.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(BleMesh.SERVICE_UUID, 0).apply {
            listOf(write, notify, BluetoothGattCharacteristic(BleMesh.ID_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
                .forEach { addCharacteristic(it) }
        })
        shadowOf(gatt).notifyConnection(device.address)
        return gatt
    }

    /** Carries the waiting frames across the link: writes to the peer, the peer's frames back as notifications. */
    private fun air(gatt: BluetoothGatt, peer: Peer) {
        // Drains written into the peer core, then drains the peer's outgoing frames into the
        // notify callback; each loop stops when poll returns null.
        while (true) written.poll()?.let { b -> peer.call { it.onMeshBytes(1, 1uL, b, Util.nowMs()) } } ?: break
        val notify = gatt.getService(BleMesh.SERVICE_UUID).getCharacteristic(BleMesh.NOTIFY_UUID)
        while (true) peer.mesh.poll()?.let { shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify, it) } ?: break
    }

    @Test
    fun textsCrossABluetoothLinkToAPeerOffTheRelay() {
        assertEquals(null, answer<String?> { service.createGroup("Crew", false, it) })
        val hex = service.uiState.activeHex!!
        val link = answer<String> { service.inviteLink(hex, it) }
        // The peer has no relay URL, so the Bluetooth link is its only path to this device.
        val peer = Peer("Ana", null).also { peers += it }
        peer.call { it.setActiveGroup(it.join(link, Util.nowMs()), Util.nowMs()) }

        val gatt = linkUp()
        await("the peer counts as nearby") { service.uiState.nearby == 1 }
        assertEquals("Wi-Fi mesh: needs the Nearby devices permission", service.uiState.wifiStatus)
        // The shadow server never confirms the mesh service, so this device scans but does not advertise.
        assertEquals("Bluetooth: 1 linked (listen only)", service.uiState.bleStatus)
        // Tells the peer core that the link is up, so that it sends its frames over it.
        peer.call { it.meshNeighbourUp(1, 1uL, 512u, Util.nowMs()) }

        assertEquals(null, answer<String?> { service.sendText("Gate 3 is open", it) })
        // air runs on every retry, because frames and the replies they trigger arrive over several
        // rounds.
        await("text at the peer") {
            air(gatt, peer)
            peer.events.any { it is FfiEvent.TextReceived && it.text == "Gate 3 is open" && it.fromName == "Me" }
        }
        peer.call { it.sendText(Util.unhex(hex), "On my way", Util.nowMs()) }
        await("the peer's text here") {
            air(gatt, peer)
            service.uiState.chat.any { it.groupHex == hex && it.fromName == "Ana" && it.text == "On my way" }
        }
    }

    @Test
    fun aFullMeshEvictsNoLinkForAPeerItWouldNotDial() {
        val max = BleMesh.MAX_CONNECTIONS
        (1..max).forEach { linkUp("11:22:33:44:55:0$it", it.toByte(), -80) }
        await("all slots linked") { service.uiState.bleStatus == "Bluetooth: $max linked (listen only)" }
        // The first peer again from a new address, much stronger: it is linked already.
        val again = scan("11:22:33:44:55:08", 1, -40)
        // Sleeping, then idling, gives the service time to react to the scan before the checks
        // that nothing changed.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Bluetooth: $max linked (listen only)", service.uiState.bleStatus)
        // No GATT was opened to the new address, so no existing link was evicted to make room for
        // it.
        assertTrue(shadowOf(again).bluetoothGatts.isEmpty())
    }
}
