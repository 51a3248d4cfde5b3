/*
 * Turns three kinds of physical input into listener callbacks: a bonded BLE device whose
 * non-standard notifying characteristics send a button mask, a bonded Classic device streaming
 * text lines over RFCOMM, and headset media keys caught by a media session. select() owns the one
 * active connection: it tears down the previous one, records address and kind, then starts either
 * a GATT client or a daemon thread that reconnects in a loop. GATT events and SPP results are
 * re-posted to the handler and checked against the current gatt or address, so events from a
 * replaced connection are dropped. CCCD writes are queued and sent one per onDescriptorWrite.
 * shutdown() releases the session and any connection.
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
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import java.io.IOException
import java.util.ArrayDeque
import java.util.UUID

/**
 * Physical accessory input. Three sources can feed it:
 * a bonded Bluetooth LE device whose vendor-specific
 * characteristics notify a pressed-button mask, a bonded
 * Classic device that sends text lines over SPP, and the
 * headset media button through a media session. The device
 * is paired in system Bluetooth settings first; this code
 * never scans for it, it only connects to the one selected.
 */
class Accessories(
    private val context: Context,
    private val handler: Handler,
    private val listener: Listener,
) {

    /**
     * onAccessoryGone and onAccessoryStatus can also run on the thread that calls select() or
     * shutdown(), because disconnect() and setStatus() call them directly there.
     */
    interface Listener {
        /** Pressed-button mask from the first byte of a BLE
         *  notification, called on the handler thread. Called
         *  again on every notification. */
        fun onAccessoryMask(mask: Int)
        /** The accessory of [kind] ("ble" or "spp") disconnected
         *  or was deselected. */
        fun onAccessoryGone(kind: String)

        /** A headset media button was pressed (first key-down
         *  only, repeats are dropped), called on the handler
         *  thread while the media session is active. */
        fun onHeadsetButton()

        /** A non-empty line (without CR/LF, at most 64 chars)
         *  from the connected SPP device, called on the handler
         *  thread. */
        fun onAccessoryLine(line: String)

        /** The status text changed. */
        fun onAccessoryStatus()
    }

    /**
     * Volatile because getStatus() may be read on a thread other than the one running setStatus().
     */
    @Volatile private var status: String? = null
    /** Current connection status text, null when nothing is selected. */
    fun getStatus(): String? = status

    /** The media session receiving headset button presses while
     *  [setHeadsetButton] is on. */
    private var session: MediaSession? = null

    /**
     * On creates the session only once, so a second on call does nothing. Off releases it and
     * clears the field, so a later on builds a fresh one. If construction throws, session stays
     * null and the next on call tries again.
     */
    fun setHeadsetButton(on: Boolean) {
        if (on && session == null) {
            try {
                val s = MediaSession(context, "AIR PTT")
                s.setCallback(object : MediaSession.Callback() {
                    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                        // An intent without a KeyEvent extra is reported as unhandled.
                        val key = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                            ?: return false
                        if (!isTalkKey(key.keyCode)) return false
                        // React on the first key-down only; repeats are ignored.
                        if (key.action == KeyEvent.ACTION_DOWN && key.repeatCount == 0) handler.post { listener.onHeadsetButton() }
                        // True is returned for every talk-key event, including key-up and repeats,
                        // so none of them is treated as a media action elsewhere.
                        return true // consumed
                    }
                }, handler)
                // A playing state with play/pause actions lets the system route media keys to this
                // session; position and speed are zero because nothing plays.
                @Suppress("DEPRECATION")
                s.setPlaybackState(
                    PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                            PlaybackState.ACTION_PLAY_PAUSE)
                        .setState(PlaybackState.STATE_PLAYING, 0L, 0f)
                        .build()
                )
                s.isActive = true
                session = s
            } catch (e: Exception) {
                Log.w(TAG, "media session: ${e.message}")
            }
        } else if (!on) {
            session?.let {
                try { it.isActive = false; it.release() } catch (e: Exception) { Log.w(TAG, "media session release: ${e.message}") }
            }
            session = null
        }
    }

    /**
     * Looked up on every access; null when there is no Bluetooth service or adapter.
     */
    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); below that this check
     * always passes.
     */
    private fun canConnect(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** A bonded device. Kind = "spp" (Classic, connected over RFCOMM)
     *  or "ble" (everything else, connected over GATT), used by select(). */
    class Paired(val address: String, val name: String, val kind: String)

    /**
     * Only DEVICE_TYPE_CLASSIC becomes "spp"; dual-mode and unknown types become "ble". The sort
     * is case-insensitive and falls back to the address, e.g. "Beta", "alpha" come out as "alpha",
     * "Beta".
     */
    fun paired(): List<Paired> {
        if (!canConnect()) return emptyList()
        return try {
            (adapter?.bondedDevices ?: emptySet()).map {
                val k = if (it.type == BluetoothDevice.DEVICE_TYPE_CLASSIC) "spp" else "ble"
                Paired(it.address, it.name ?: it.address, k)
            }.sortedBy { it.name.lowercase() }
        } catch (e: SecurityException) {
            emptyList()
        }
    }

    /**
     * The current selection, empty when none. sppLoop compares its captured address with this one,
     * so it stops when another device is chosen.
     */
    private var address: String = ""
    private var kind: String = ""
    /**
     * The live GATT client; callbacks compare their BluetoothGatt with it, so a closed client's
     * events are dropped.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Written by the SPP thread and closed by disconnect() on another thread; closing it makes a
     * blocked read in sppLoop fail.
     */
    @Volatile private var sppSocket: BluetoothSocket? = null
    /** The one SPP thread that may run; an older thread that sees another here ends quietly. */
    @Volatile private var sppThread: Thread? = null
    /**
     * Polled by the SPP thread; clearing it ends the loop without another "gone" report.
     */
    @Volatile private var sppWanted = false
    private val cccdQueue = ArrayDeque<BluetoothGattDescriptor>()

    /** Connect to the chosen device. kind "ble" = GATT, reporting the
     *  pressed-button mask; kind "spp" = Classic RFCOMM, reporting text
     *  lines. An empty address only disconnects. */
    fun select(newAddress: String, newKind: String) {
        // Re-selecting the same pair does nothing while a connection is live or pending, or when
        // both are empty. If connectGatt failed and left gatt null, the same pair connects again.
        if (newAddress == address && newKind == kind &&
            (newAddress.isEmpty() || gatt != null || sppWanted)) return
        // The old device is retired before the new address is stored, so its thread and callbacks
        // fail their address or gatt checks.
        disconnect()
        address = newAddress
        kind = newKind
        if (address.isEmpty()) { setStatus(null); return }
        if (!canConnect()) { setStatus("Needs Bluetooth permission"); return }
        // Any kind other than "spp" is connected as BLE.
        if (kind == "spp") startSpp() else connectBle()
    }

    fun shutdown() { setHeadsetButton(false); disconnect() }

    private fun disconnect() {
        // Both values are captured before teardown, because closeGatt() nulls gatt and sppWanted
        // is cleared next. The status text is left for select() to set.
        val wasConnected = gatt != null || sppWanted
        val wasKind = kind
        closeGatt()
        sppWanted = false
        try { sppSocket?.close() } catch (e: IOException) { Log.w(TAG, "spp close: ${e.message}") }
        sppSocket = null
        sppThread = null
        if (wasConnected) listener.onAccessoryGone(wasKind)
    }

    private fun setStatus(s: String?) {
        // Notifies only on a real change, so "Connecting…" set on connect and again on
        // STATE_CONNECTED gives one callback.
        if (status == s) return
        status = s
        listener.onAccessoryStatus()
    }

    @SuppressLint("MissingPermission")
    private fun connectBle() {
        // A malformed address makes getRemoteDevice throw; that is reported as "Not found".
        val dev = try { adapter?.getRemoteDevice(address) } catch (e: IllegalArgumentException) { null }
        if (dev == null) { setStatus("Not found"); return }
        setStatus("Connecting…")
        try {
            // autoConnect: let the stack keep re-trying the link.
            gatt = dev.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE,
                BluetoothDevice.PHY_LE_1M_MASK, handler)
        } catch (e: SecurityException) {
            // gatt stays null here, so selecting the same device again retries.
            setStatus("Needs Bluetooth permission")
        }
    }

    @SuppressLint("MissingPermission")
    private fun closeGatt() {
        val g = gatt ?: return
        // gatt is nulled before the client is closed, so any callback already posted fails the
        // identity check. Pending CCCD writes are dropped with it.
        gatt = null
        cccdQueue.clear()
        try { g.disconnect(); g.close() } catch (e: SecurityException) { Log.w(TAG, "gatt close: ${e.message}") }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Each event is re-posted to the handler and runs only if g is still the current
            // client.
            handler.post {
                if (g !== gatt) return@post
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // Status stays "Connecting…" until service discovery decides between
                        // "Connected" and "no buttons found".
                        setStatus("Connecting…")
                        try { g.discoverServices() } catch (e: SecurityException) {
                            setStatus("Needs Bluetooth permission")
                        }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // The client is not closed here; with autoConnect the stack keeps
                        // retrying, so STATE_CONNECTED and a fresh subscription can follow without
                        // select().
                        setStatus("Not connected")
                        listener.onAccessoryGone("ble")
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post { if (g !== gatt) return@post; subscribeAll(g) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Each finished write starts the next queued one whatever its status, so the queue
            // drains one descriptor at a time.
            handler.post { if (g !== gatt) return@post; writeNextCccd(g) }
        }

        // Older form that reads the value from the characteristic; a null value drops the
        // notification. The overload below passes the value directly.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            onNotify(g, c.value ?: return)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            onNotify(g, value)
        }
    }

    private fun onNotify(g: BluetoothGatt, value: ByteArray) {
        // The first byte is the pressed-button mask.
        if (value.isEmpty()) return
        // The byte is masked to 0..255, e.g. byte -128 (0x80) becomes 128. Any further bytes are
        // ignored.
        val keys = value[0].toInt() and 0xFF
        handler.post {
            if (g !== gatt) return@post
            listener.onAccessoryMask(keys)
        }
    }

    /** Enables notifications on every notifying or indicating
     *  characteristic of the non-standard services, queueing their
     *  CCCD writes to be sent one at a time. */
    @SuppressLint("MissingPermission")
    private fun subscribeAll(g: BluetoothGatt) {
        // Cleared so a rediscovery after an automatic reconnect does not queue descriptors twice.
        cccdQueue.clear()
        var count = 0
        for (service in g.services) {
            if (isStandard(service.uuid)) continue
            for (c in service.characteristics) {
                val props = c.properties
                // Only characteristics with notify or indicate pass, e.g. READ|NOTIFY passes and
                // READ alone does not.
                if (props and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                        BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) continue
                try { g.setCharacteristicNotification(c, true) } catch (e: SecurityException) { continue }
                // Without a CCCD the local enable stays on, but nothing is queued or counted.
                val d = c.getDescriptor(CCCD) ?: continue
                cccdQueue.add(d)
                count++
            }
        }
        if (count == 0) {
            setStatus("Connected, no buttons found")
            return
        }
        setStatus("Connected")
        // Only the first write starts here; onDescriptorWrite sends the rest.
        writeNextCccd(g)
    }

    @SuppressLint("MissingPermission")
    private fun writeNextCccd(g: BluetoothGatt) {
        // An empty queue ends the chain.
        val d = cccdQueue.poll() ?: return
        // Notify wins when a characteristic supports both; indicate is written only when notify is
        // absent.
        val notify = d.characteristic.properties and
            BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
        val value = if (notify) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        try {
            // From Android 13 the value is passed with the call; earlier versions set it on the
            // descriptor first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(d, value)
            } else {
                @Suppress("DEPRECATION")
                run { d.value = value; g.writeDescriptor(d) }
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "cccd: ${e.message}")
        }
    }

    /** Standard SIG services are 0000xxxx-0000-1000-8000-... with
     *  xxxx < 0xFD00; everything else is vendor-specific. */
    private fun isStandard(u: UUID): Boolean {
        // UUID.toString() is lowercase, which matches SIG_SUFFIX. For example
        // 0000180f-…-00805f9b34fb gives 0x180F and is skipped as standard, 0000fe59-… gives 0xFE59
        // and is subscribed, and a UUID without the base suffix is always subscribed.
        val s = u.toString()
        return s.endsWith(SIG_SUFFIX) && s.startsWith("0000") &&
            s.substring(4, 8).toInt(16) < 0xFD00
    }

    // ---- Classic Bluetooth / SPP ----

    private fun startSpp() {
        // Set before the thread starts, so the loop's first check passes.
        sppWanted = true
        setStatus("Connecting…")
        // Captured so the thread can see when select() has moved to another address.
        val addr = address
        val t = Thread({ sppLoop(addr) }, "rptt-spp")
        // A daemon thread, so it does not keep the JVM alive.
        t.isDaemon = true
        sppThread = t
        t.start()
    }

    private fun closeSocket(s: BluetoothSocket?) {
        if (s == null) return
        try { s.close() } catch (e: IOException) { Log.w(TAG, "spp close: ${e.message}") }
    }

    /** Connect to the paired SPP device (the well-known SPP UUID) and read
     *  text lines until it drops, forwarding each to the listener. Retries
     *  while still selected. Runs on a helper thread. */
    @SuppressLint("MissingPermission")
    private fun sppLoop(addr: String) {
        val me = Thread.currentThread()
        while (sppWanted && sppThread === me && addr == address) {
            var s: BluetoothSocket? = null
            try {
                val dev = adapter?.getRemoteDevice(addr) ?: throw IOException("no adapter")
                s = dev.createRfcommSocketToServiceRecord(SPP_UUID)
                // Discovery is cancelled before connect because a running discovery slows RFCOMM
                // connections.
                // Cancelling needs the scan permission on Android 12+; without it the connect
                // just goes ahead.
                try { adapter?.cancelDiscovery() } catch (e: SecurityException) { Log.d(TAG, "cancelDiscovery: ${e.message}") }
                s.connect()
                // Published so disconnect() can close it and unblock the read below; a thread that
                // was superseded while connecting leaves the newer thread's socket in place.
                if (sppThread === me) sppSocket = s
                handler.post { setStatus("Connected") }
                val ins = s.inputStream
                val line = StringBuilder()
                val buf = ByteArray(64)
                while (sppWanted && sppThread === me) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    for (i in 0 until n) {
                        // Each byte becomes one char (Latin-1 style), so a multi-byte UTF-8
                        // character arrives as several chars.
                        val c = (buf[i].toInt() and 0xFF).toChar()
                        // CR or LF ends a line, and empty lines are skipped, e.g. "A\r\nB\n"
                        // yields "A" then "B".
                        if (c == '\r' || c == '\n') {
                            if (line.isNotEmpty()) {
                                val l = line.toString()
                                // l is a copy taken before line is reset, so the posted callback
                                // gets the finished text.
                                handler.post { listener.onAccessoryLine(l) }
                                line.setLength(0)
                            }
                        } else if (line.length < 64) line.append(c)
                    }
                }
            } catch (e: IOException) {
                Log.d(TAG, "spp: ${e.message}")
            } catch (e: SecurityException) {
                handler.post { setStatus("Needs Bluetooth permission") }
                // Ends the thread without a "gone" report, while sppWanted stays true.
                return
            } catch (e: IllegalArgumentException) {
                handler.post { setStatus("Not found") }
                return
            } finally {
                // Runs on every exit, including end of stream (n < 0) and a socket closed by
                // disconnect(). The field is cleared only while it holds this thread's socket.
                closeSocket(s); if (sppSocket === s) sppSocket = null
            }
            // A deliberate disconnect, or a newer thread for the next selection, ends here,
            // silently.
            if (!sppWanted || sppThread !== me) return
            // Dropped: report it, then retry after a pause.
            handler.post {
                setStatus("Not connected")
                listener.onAccessoryGone("spp")
            }
            // An interrupt ends the thread instead of retrying.
            try { Thread.sleep(SPP_RETRY_MS) } catch (e: InterruptedException) { return }
        }
    }

    /** Headset and media play/pause keys that act as the talk key. */
    private fun isTalkKey(code: Int) =
        code == KeyEvent.KEYCODE_HEADSETHOOK ||
            code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE

    companion object {
        private const val TAG = "Accessories"
        /**
         * Tail of the Bluetooth base UUID, in lowercase to match UUID.toString().
         */
        private const val SIG_SUFFIX = "-0000-1000-8000-00805f9b34fb"
        /**
         * Pause between SPP reconnect attempts after a drop.
         */
        private const val SPP_RETRY_MS = 5000L
        /** Client Characteristic Configuration Descriptor. */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /** Serial Port Profile (RFCOMM) well-known UUID. */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }
}
