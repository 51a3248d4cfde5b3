/*
 * Runs the public open mesh: the binding's OpenMesh object, carried over a Bluetooth LE link of its
 * own. The service starts it while Prefs.openMeshEnabled is on. Each device advertises and serves
 * one GATT service (openMeshServiceUuid) with one characteristic (openMeshCharacteristicUuid) that
 * centrals write frames to and subscribe to for notified frames; it also scans for that service and
 * dials every device it finds. A link is ready once the central has subscribed, and each write or
 * notification is exactly one OpenMesh frame, one in flight per link. Frames from OpenMesh go to
 * every ready link except the one the frame names (the link it came from), and its Message events
 * become the chat lines the screen shows (past MAX_LINES the older half is cut). A timer runs
 * OpenMesh's tick, retries Bluetooth while it is not up and frees writes left unconfirmed; a new
 * link and a new nickname get an announcement at once. All state lives on the main thread:
 * platform callbacks copy what they need and post the work there, and listeners are told through
 * a post, so a restart never shows them a stopped link.
 */
package com.quabevel.rptt

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import uniffi.ptt_ffi.FfiOpenEvent
import uniffi.ptt_ffi.FfiOpenOutput
import uniffi.ptt_ffi.OpenMesh
import uniffi.ptt_ffi.openMeshCharacteristicUuid
import uniffi.ptt_ffi.openMeshNewIdentity
import uniffi.ptt_ffi.openMeshServiceUuid

/** The public nearby chat and its Bluetooth link. */
@SuppressLint("MissingPermission")
object OpenMeshLink {
    /** Told on the main thread after anything the screen shows has changed. */
    interface Listener {
        fun onOpenMeshChanged()
    }

    /** One chat message, own ones included; timeMs is the sender's clock. */
    class Line(val mine: Boolean, val verified: Boolean, val nickname: String, val timeMs: Long, val text: String)

    private const val TAG = "OpenMeshLink"
    private const val TICK_MS = 5_000L
    /** A dial to an address waits this long after the previous one. */
    private const val RETRY_MS = 10_000L
    /** A write or notification not confirmed by then is given up. */
    private const val WRITE_WATCHDOG_MS = 2_000L
    private const val MAX_LINKS = 7
    private const val MAX_QUEUE = 64
    private const val REQUEST_MTU = 517
    /** Past this many lines the older half is cut. */
    private const val MAX_LINES = 200
    private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val lines = ArrayList<Line>()
    private var mesh: OpenMesh? = null
    private var context: Context? = null

    // Bluetooth state; bleOn means the server, advertising and scan were started.
    private var bleOn = false
    private var adapter: BluetoothAdapter? = null
    private var gattServer: BluetoothGattServer? = null
    private var serverChar: BluetoothGattCharacteristic? = null
    /** Links of both roles by device address; a client link has its gatt. */
    private val links = HashMap<String, Link>()
    /** Last dial time per address, for RETRY_MS. */
    private val dialled = HashMap<String, Long>()
    private var nextLinkId = 1uL

    private class Link(val id: ULong, val device: BluetoothDevice) {
        var gatt: BluetoothGatt? = null
        /** The peer's characteristic (client role); the server role uses serverChar. */
        var ch: BluetoothGattCharacteristic? = null
        var ready = false
        var inFlight = false
        var inFlightSince = 0L
        val queue = ArrayDeque<ByteArray>()
    }

    fun addListener(l: Listener) { listeners += l }
    fun removeListener(l: Listener) { listeners -= l }

    fun isRunning(): Boolean = mesh != null
    fun nickname(): String = mesh?.nickname() ?: ""
    fun nearbyCount(): Int = mesh?.peers(Util.nowMs())?.size ?: 0
    fun lines(): List<Line> = lines.toList()
    fun maxTextBytes(): Int = mesh?.maxTextBytes()?.toInt() ?: 0
    fun linkCount(): Int = links.values.count { it.ready }

    /** Sends [text] to everyone in range; false when there is no mesh, no link or nothing to send. */
    fun sendText(text: String): Boolean {
        val m = mesh ?: return false
        if (linkCount() == 0) return false
        val out = m.sendText(text, Util.nowMs())
        handle(out)
        return out.frames.isNotEmpty()
    }

    /** Saves a new nickname and announces it at once; a blank one is ignored. */
    fun setNickname(prefs: Prefs, nick: String) {
        val n = nick.trim()
        if (n.isEmpty()) return
        prefs.openMeshNickname = n
        val m = mesh ?: return
        m.setNickname(n)
        handle(m.announceNow(Util.nowMs(), linkCount().toUInt()))
    }

    /** Replaces the identity; a running link starts again under it. */
    fun newIdentity(ctx: Context, prefs: Prefs) {
        prefs.openMeshIdentity = Util.hex(openMeshNewIdentity())
        if (isRunning()) {
            stop()
            start(ctx, prefs)
        }
    }

    /** Starts the mesh under the saved identity and nickname (both made on first use). */
    fun start(ctx: Context, prefs: Prefs) {
        if (mesh != null) return
        val id = prefs.openMeshIdentity.ifEmpty { Util.hex(openMeshNewIdentity()).also { prefs.openMeshIdentity = it } }
        val nick = prefs.openMeshNickname.ifBlank { "anon${Random.nextInt(1000, 10000)}".also { prefs.openMeshNickname = it } }
        context = ctx.applicationContext
        mesh = OpenMesh(Util.unhex(id), nick)
        startBle()
        handler.postDelayed(timer, TICK_MS)
        changed()
    }

    /** Says goodbye on the links (best effort), then closes them and the mesh. */
    fun stop() {
        val m = mesh ?: return
        handle(m.leave(Util.nowMs()))
        handler.removeCallbacks(timer)
        stopBle()
        mesh = null
        m.destroy()
        changed()
    }

    private fun changed() = handler.post { listeners.forEach { it.onOpenMeshChanged() } }

    /** Sends the frames of [out] and turns its messages into lines. */
    private fun handle(out: FfiOpenOutput) {
        for (f in out.frames) for (l in links.values) if (l.ready && l.id != f.exceptLink) send(l, f.bytes)
        for (e in out.events) if (e is FfiOpenEvent.Message) {
            lines += Line(e.mine, e.verified, e.nickname, e.timestampMs.toLong(), e.text)
            if (lines.size > MAX_LINES) lines.subList(0, lines.size - MAX_LINES / 2).clear()
        }
        if (out.events.isNotEmpty()) changed()
    }

    private fun onFrame(l: Link, bytes: ByteArray) {
        val m = mesh ?: return
        handle(m.onFrame(l.id, bytes, Util.nowMs()))
    }

    private val timer = object : Runnable {
        override fun run() {
            val m = mesh ?: return
            if (bleOn && adapter?.isEnabled != true) stopBle()
            if (!bleOn) startBle()
            val now = SystemClock.elapsedRealtime()
            for (l in links.values) if (l.inFlight && now - l.inFlightSince > WRITE_WATCHDOG_MS) {
                l.inFlight = false
                pump(l)
            }
            handle(m.tick(Util.nowMs(), linkCount().toUInt()))
            handler.postDelayed(this, TICK_MS)
        }
    }

    // ---- Links ----

    private fun linkUp(l: Link) {
        l.ready = true
        mesh?.let { handle(it.announceNow(Util.nowMs(), linkCount().toUInt())) }
        changed()
    }

    private fun drop(l: Link) {
        if (links[l.device.address] === l) links.remove(l.device.address)
        l.gatt?.let {
            try { it.disconnect(); it.close() } catch (e: Exception) { Log.w(TAG, "close: ${e.message}") }
        }
        if (l.ready) {
            l.ready = false
            changed()
        }
    }

    private fun send(l: Link, bytes: ByteArray) {
        if (l.queue.size < MAX_QUEUE) l.queue.addLast(bytes)
        pump(l)
    }

    /** Writes (client) or notifies (server) the next queued frame; a refused one is dropped. */
    @Suppress("DEPRECATION")
    private fun pump(l: Link) {
        if (!l.ready || l.inFlight) return
        val bytes = l.queue.pollFirst() ?: return
        val gatt = l.gatt
        val ok = try {
            if (gatt != null) {
                val ch = l.ch ?: return
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                ch.value = bytes
                gatt.writeCharacteristic(ch)
            } else {
                val ch = serverChar ?: return
                ch.value = bytes
                gattServer?.notifyCharacteristicChanged(l.device, ch, false) ?: false
            }
        } catch (e: Exception) {
            false
        }
        if (ok) {
            l.inFlight = true
            l.inFlightSince = SystemClock.elapsedRealtime()
        } else {
            Log.w(TAG, "frame to ${l.device.address} refused, dropped")
        }
    }

    private fun sent(l: Link) {
        l.inFlight = false
        pump(l)
    }

    // ---- Bluetooth start / stop ----

    /** As BleMesh: the three Bluetooth permissions from API 31, fine location before. */
    private fun hasPermissions(ctx: Context): Boolean {
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return needed.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    private fun startBle() {
        val ctx = context ?: return
        val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        val a = manager.adapter ?: return
        if (!hasPermissions(ctx) || !a.isEnabled) return
        adapter = a
        bleOn = true
        val service = UUID.fromString(openMeshServiceUuid())
        try {
            val server = manager.openGattServer(ctx, serverCallback)
            val ch = BluetoothGattCharacteristic(UUID.fromString(openMeshCharacteristicUuid()),
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ)
            ch.addDescriptor(BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            val svc = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            svc.addCharacteristic(ch)
            server.addService(svc)
            gattServer = server
            serverChar = ch
        } catch (e: Exception) {
            Log.w(TAG, "GATT server: ${e.message}")
        }
        try {
            a.bluetoothLeAdvertiser?.startAdvertising(
                AdvertiseSettings.Builder().setConnectable(true).setTimeout(0).build(),
                AdvertiseData.Builder().setIncludeDeviceName(false).addServiceUuid(ParcelUuid(service)).build(),
                advCallback)
        } catch (e: Exception) {
            Log.w(TAG, "advertising: ${e.message}")
        }
        try {
            a.bluetoothLeScanner?.startScan(listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(service)).build()),
                ScanSettings.Builder().build(), scanCallback)
        } catch (e: Exception) {
            Log.w(TAG, "scan: ${e.message}")
        }
    }

    private fun stopBle() {
        bleOn = false
        val a = adapter
        try { a?.bluetoothLeScanner?.stopScan(scanCallback) } catch (e: Exception) { Log.w(TAG, "stopScan: ${e.message}") }
        try { a?.bluetoothLeAdvertiser?.stopAdvertising(advCallback) } catch (e: Exception) { Log.w(TAG, "stopAdvertising: ${e.message}") }
        for (l in links.values.toList()) drop(l)
        try { gattServer?.close() } catch (e: Exception) { Log.w(TAG, "server close: ${e.message}") }
        gattServer = null
        serverChar = null
        dialled.clear()
    }

    // ---- Client role: dial what the scan finds ----

    private fun dial(device: BluetoothDevice) {
        val ctx = context ?: return
        val addr = device.address
        val now = SystemClock.elapsedRealtime()
        if (!bleOn || links.containsKey(addr) || links.size >= MAX_LINKS) return
        if (now - (dialled[addr] ?: -RETRY_MS) < RETRY_MS) return
        dialled[addr] = now
        val l = Link(nextLinkId++, device)
        links[addr] = l
        l.gatt = try {
            device.connectGatt(ctx, false, clientCallback(l), BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            Log.w(TAG, "connectGatt: ${e.message}")
            null
        }
        if (l.gatt == null) links.remove(addr)
    }

    /** Connect, MTU, discovery, subscription, then ready; events of a dropped link are ignored. */
    @Suppress("DEPRECATION")
    private fun clientCallback(l: Link) = object : BluetoothGattCallback() {
        private fun on(work: () -> Unit) {
            handler.post { if (links[l.device.address] === l) work() }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            on {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // A refused MTU request goes straight to discovery.
                    if (!gatt.requestMtu(REQUEST_MTU) && !gatt.discoverServices()) drop(l)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    drop(l)
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            on { if (!gatt.discoverServices()) drop(l) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            on {
                val ch = gatt.getService(UUID.fromString(openMeshServiceUuid()))
                    ?.getCharacteristic(UUID.fromString(openMeshCharacteristicUuid()))
                val cccd = ch?.getDescriptor(CCCD_UUID)
                if (status != BluetoothGatt.GATT_SUCCESS || cccd == null) {
                    drop(l)
                } else {
                    l.ch = ch
                    gatt.setCharacteristicNotification(ch, true)
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    if (!gatt.writeDescriptor(cccd)) drop(l)
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            on { if (status == BluetoothGatt.GATT_SUCCESS) linkUp(l) else drop(l) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            on { sent(l) }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            val bytes = ch.value?.copyOf() ?: return
            on { if (l.ready) onFrame(l, bytes) }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            val bytes = value.copyOf()
            on { if (l.ready) onFrame(l, bytes) }
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            handler.post { dial(device) }
        }
    }

    private val advCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) { Log.w(TAG, "advertising failed: $errorCode") }
    }

    // ---- Server role: centrals that dialled us ----

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            val addr = device.address
            handler.post {
                if (!bleOn) return@post
                val l = links[addr]
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (l != null && l.gatt == null) drop(l)
                } else if (newState == BluetoothProfile.STATE_CONNECTED && l == null && links.size < MAX_LINKS) {
                    links[addr] = Link(nextLinkId++, device)
                }
            }
        }

        override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, d: BluetoothGattDescriptor,
                                              preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
            if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            if (d.uuid != CCCD_UUID) return
            val enable = value != null && value.isNotEmpty() && value[0].toInt() and 1 != 0
            val addr = device.address
            handler.post {
                val l = links[addr]?.takeIf { it.gatt == null } ?: return@post
                if (enable && !l.ready) linkUp(l)
                else if (!enable && l.ready) { l.ready = false; changed() }
            }
        }

        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, ch: BluetoothGattCharacteristic,
                                                  preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
            if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            val bytes = value?.copyOf() ?: return
            val addr = device.address
            handler.post { links[addr]?.takeIf { it.gatt == null }?.let { onFrame(it, bytes) } }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            val addr = device.address
            handler.post { links[addr]?.takeIf { it.gatt == null }?.let { sent(it) } }
        }
    }
}
