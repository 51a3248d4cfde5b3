/*
 * Drives a bonded BLE push-to-talk button end to end under Robolectric. beforeStart prepares the
 * Bluetooth shadows before the base starts the service. The test then picks the device in
 * Settings, stands in as its GATT server and feeds it button notifications. Each step awaits a
 * change in the service's uiState, so the order matters: dial, service discovery, subscription,
 * then presses.
 */
package com.quabevel.rptt

import com.quabevel.rptt.Screens.await
import com.quabevel.rptt.Screens.click
import com.quabevel.rptt.Screens.text
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * PTT accessories: a bonded BLE button picked in Settings is dialled by the service's
 * Accessories through Robolectric's Bluetooth shadows, and its notified button mask drives talk and SOS.
 */
@RunWith(RobolectricTestRunner::class)
class AccessoryTest : ServiceTestBase() {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device = adapter.getRemoteDevice("11:22:33:44:55:66")

    /**
     * Runs before the base starts the service, so the permission, the enabled adapter and the
     * bonded list are in place when the accessory list is read; the LE type and the name make it
     * show as "PTT-1".
     */
    override fun beforeStart() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName("PTT-1")
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    @Test
    fun aBleButtonPickedInSettingsTalksAndRaisesSos() {
        channelWithPeer()
        // MainActivity binds to PttService; this hands it the base's already running service
        // instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PttService::class.java), service.onBind(null))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        activity.showTab(MainActivity.TAB_SETTINGS)
        click(root, "External PTT buttons")
        click(ShadowDialog.getLatestDialog().window!!.decorView, "PTT-1")
        await("dialled") { shadowOf(device).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(device).bluetoothGatts.single()
        // A vendor service (0xFE59, above the standard range) with one notifying button characteristic.
        val vendor = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb")
        val button = BluetoothGattCharacteristic(vendor, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // The standard client characteristic configuration descriptor (0x2902). Without it the
        // service could not turn notifications on, and the assertion after subscribing checks what
        // was written to it.
        button.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(vendor, 0)
            .apply { addCharacteristic(button) })
        // Reporting the connection sets off service discovery, which finds the vendor service
        // added above.
        shadowOf(gatt).notifyConnection(device.address)
        await("subscribed") { service.uiState.accessoryStatus == "Connected" && text(root, "PTT-1 · Connected") != null }
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        // Each press sends a one-byte mask; as the awaits below show, 1 keys talk, 0 releases it
        // and 4 raises this user's own SOS.
        val press = { mask: Int -> shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, button, byteArrayOf(mask.toByte())) }
        press(1)
        await("on air") { service.uiState.transmitting }
        press(0)
        await("off air") { !service.uiState.transmitting }
        press(4)
        await("own SOS on") { service.uiState.ownSosActive }
        // Clicking the row again turns the switch off, after which the service drops the accessory
        // and clears its status.
        click(root, "External PTT buttons")
        await("let go when the switch is off") { service.uiState.accessoryStatus == null }
    }
}
