/*
 * Runs a Bluetooth LE link layer in which each device is both a GATT server that advertises and
 * accepts centrals and a GATT client that scans for the same service and dials peers. Each
 * established link is handed to a Listener as a link number with a neighbour value and a maximum
 * frame size. All link state lives in maps keyed by device address and is changed on the supplied
 * Handler: platform callbacks copy what they need and post the work there. A client link walks a
 * fixed chain (connect, MTU request, service discovery, identity write, subscription) before it is
 * ready, while a server link is ready once the central has subscribed, written its 8-byte id and
 * left a large enough MTU. Outgoing frames pass through a bounded per-link queue with one write or
 * notification in flight at a time, and a one-second housekeeping loop retries startup, unsticks
 * writes, times out stalled links and keeps scanning and advertising alive.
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
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.UUID
import uniffi.ptt_ffi.FfiMeshTarget

/**
 * BLE mesh transport. Every node does both roles at once:
 *
 * - GATT server (peripheral): advertises the mesh service and accepts
 *   centrals.
 * - GATT client (central): scans for the same service and connects to
 *   peers.
 *
 * Both roles together hold at most [MAX_CONNECTIONS] links. Failed or
 * short-lived links back off exponentially before the next attempt.
 *
 * Advertising starts only once the GATT service has been added.
 *
 * MTU: the client requests 517. The frame limit is MTU - 3, capped at
 * [MAX_FRAME]; links below [MIN_FRAME] are not used.
 *
 * Identity is the 8-byte node id carried in the scan response's service
 * data and written to the ID characteristic on the server.
 */
@SuppressLint("MissingPermission")
class BleMesh(
    private val context: Context,
    private val handler: Handler,
    private val listener: Listener,
) {
    /**
     * Callbacks from the Bluetooth stack reach these methods through handler posts; close() and
     * its teardown call onNeighbourDown on the caller's own thread.
     */
    interface Listener {
        /**
         * Fired once per link when it turns ready; maxFrameLen is the largest frame send() will
         * accept on that link, between MIN_FRAME and MAX_FRAME.
         */
        fun onNeighbourUp(link: Int, neighbour: ULong, maxFrameLen: Int)
        /**
         * Fired only for links that had been reported up, so every down call pairs with an earlier
         * up call for the same link number.
         */
        fun onNeighbourDown(link: Int, neighbour: ULong)
        fun onMeshBytes(link: Int, neighbour: ULong, bytes: ByteArray)
        /**
         * Fired on every setStatus call, even when the text did not change; the new text is read
         * from status.
         */
        fun onMeshStatus()
    }

    /**
     * Null when the system has no Bluetooth service; tryStart then reports LE as not available and
     * never sets running.
     */
    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * Set only after tryStart has passed all its checks; startScan and startAdvertising read their
     * scanner and advertiser from it.
     */
    private var adapter: BluetoothAdapter? = null

    /** Random 8-byte node id of this device. */
    private val myNodeId: ByteArray = ByteArray(8).also { SecureRandom().nextBytes(it) }

    /**
     * Chooses low-power or balanced modes for scanning and advertising, which are fixed when each
     * starts.
     */
    var lowPower = false
        set(on) {
            // While stopped the new value is only stored and takes effect at the next start.
            if (field == on) return
            field = on
            if (!running) return
            // A running scan is stopped and started again so the new scan mode applies.
            if (scanning) restartScan()
            if (advertising) {
                try {
                    advertiser?.stopAdvertising(advCallback)
                } catch (e: Exception) {
                    Log.w(TAG, "stopAdvertising: ${e.message}")
                }
                // Cleared before restarting because startAdvertising returns at once while this
                // flag is set.
                advertising = false
                startAdvertising()
            }
        }

    /**
     * Volatile so a reader on another thread sees the latest text written on the handler thread.
     */
    @Volatile
    var status: String = "Bluetooth: starting"
        private set

    // Server (peripheral) state.
    private var gattServer: BluetoothGattServer? = null
    /** Notify characteristic, server→central. One notification is kept
     * in flight per connection, tracked by [ServerConn.inFlight]. */
    private var notifyChar: BluetoothGattCharacteristic? = null
    /**
     * One entry per central connected to our server, keyed by device address.
     */
    private val servers = HashMap<String, ServerConn>()
    /**
     * Becomes true only in onServiceAdded; startAdvertising refuses to run until then.
     */
    private var serviceAdded = false
    /**
     * Tracks the advertiser's reported state: set in onStartSuccess, cleared on stop or failure.
     */
    private var advertising = false
    private var advertiser: BluetoothLeAdvertiser? = null

    // Client (central) state.
    private var scanner: BluetoothLeScanner? = null
    /**
     * Set when startScan did not throw and cleared on stop or onScanFailed; housekeeping restarts
     * the scan while it is false.
     */
    private var scanning = false
    /**
     * Outbound links, keyed by device address; an entry is added before connectGatt and removed by
     * closeClient.
     */
    private val clients = HashMap<String, ClientConn>()
    /**
     * Devices seen by the scan, with their signal, node id and backoff state; they outlive client
     * links so backoff survives reconnects.
     */
    private val peers = HashMap<String, Peer>()
    /** At most one connection attempt in progress. */
    private var pendingConnect: ClientConn? = null

    /**
     * Link numbers are shared by both roles and only ever count up, so a number never names two
     * links within one instance.
     */
    private var nextLinkId = 1

    /**
     * running means the roles are started on the adapter; opened means the caller wants them on,
     * and the two differ while Bluetooth is off or permissions are missing.
     */
    private var running = false
    private var opened = false
    /**
     * Attempt timestamps pace retries in housekeepingStep: each restart waits RESTART_MS from the
     * previous attempt, not from the failure.
     */
    private var lastStartAttempt = 0L
    private var lastAdvAttempt = 0L
    private var lastScanAttempt = 0L
    /**
     * Start time of the current scan, used to restart it after SCAN_RESTART_MS.
     */
    private var lastScanStart = 0L

    /**
     * Returns a copy so a caller cannot alter the id that is advertised and written to peers.
     */
    val nodeId: ByteArray get() = myNodeId.copyOf()

    /** Neighbours of all ready links, as a new set. */
    fun readyNeighbours(): Set<ULong> = readyLinks().map { it.second }.toSet()

    /**
     * Counts ready links of both roles; refreshStatus builds its text from this.
     */
    val readyCount: Int get() = clients.values.count { it.ready } + servers.values.count { it.ready }

    /**
     * Idempotent; registers for adapter state changes, starts the one-second housekeeping loop and
     * makes a first start attempt, which housekeeping repeats if it fails.
     */
    fun open() {
        if (opened) return
        opened = true
        try {
            // If registration fails, Bluetooth on/off changes are only picked up by housekeeping's
            // periodic tryStart.
            context.registerReceiver(
                btStateReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            )
        } catch (e: Exception) {
            Log.w(TAG, "cannot watch Bluetooth state: ${e.message}")
        }
        // Housekeeping is scheduled before tryStart so later retries happen even when this first
        // attempt fails.
        handler.postDelayed(housekeeping, HOUSEKEEPING_MS)
        tryStart()
    }

    /**
     * Idempotent; stops housekeeping and the state receiver before tearing down links, so no
     * callback restarts anything afterwards.
     */
    fun close() {
        if (!opened) return
        opened = false
        handler.removeCallbacks(housekeeping)
        try {
            // unregisterReceiver throws IllegalArgumentException when registration had failed in
            // open().
            context.unregisterReceiver(btStateReceiver)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "receiver not registered")
        }
        stopAll()
    }

    /**
     * Lets the caller skip the RESTART_MS wait, for example once permissions have been granted;
     * does nothing when closed or already running.
     */
    fun retryNow() {
        if (!opened || running) return
        tryStart()
    }

    private fun isGranted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * On API 31 and later the three Bluetooth runtime permissions are required; on older releases
     * BLE scanning needs fine location.
     */
    fun hasPermissions(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        isGranted(Manifest.permission.BLUETOOTH_SCAN) &&
            isGranted(Manifest.permission.BLUETOOTH_CONNECT) &&
            isGranted(Manifest.permission.BLUETOOTH_ADVERTISE)
    } else {
        isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Each triple is (link number, neighbour, max frame length); client links come first, then
     * server links.
     */
    fun readyLinks(): List<Triple<Int, ULong, Int>> {
        val out = ArrayList<Triple<Int, ULong, Int>>()
        for (c in clients.values) if (c.ready) out.add(Triple(c.link, c.neighbour, c.maxFrame))
        for (c in servers.values) if (c.ready) out.add(Triple(c.link, c.neighbour, c.maxFrame))
        return out
    }

    // MARK: Start / stop

    private fun tryStart() {
        // Each failed check sets a status and leaves running false, so housekeepingStep calls this
        // again after RESTART_MS.
        if (running) return
        // Stamped before the checks so failed attempts also delay the next retry.
        lastStartAttempt = SystemClock.elapsedRealtime()
        val a = btManager?.adapter
        if (btManager == null || a == null ||
            !context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        ) {
            setStatus("Bluetooth LE not available")
            return
        }
        if (!hasPermissions()) {
            setStatus("Bluetooth: permission needed")
            return
        }
        if (!a.isEnabled) {
            setStatus("Bluetooth is off")
            return
        }
        adapter = a
        // Set before openServer and startScan because startScan and startAdvertising return early
        // while running is false.
        running = true
        openServer()
        startScan()
        // Advertising starts in onServiceAdded once GATT registration
        // finished.
        refreshStatus()
    }

    /**
     * running is cleared first so callbacks already posted to the handler find it false and do
     * nothing.
     */
    private fun stopAll() {
        running = false
        try { scanner?.stopScan(scanCallback) } catch (e: Exception) { Log.w(TAG, "stopScan: ${e.message}") }
        scanning = false
        try { advertiser?.stopAdvertising(advCallback) } catch (e: Exception) { Log.w(TAG, "stopAdvertising: ${e.message}") }
        advertising = false
        // Iterates copies because closeClient and dropServer remove entries from the maps being
        // walked.
        for (c in clients.values.toList()) closeClient(c, backoff = false)
        for (c in servers.values.toList()) dropServer(c)
        try { gattServer?.close() } catch (e: Exception) { Log.w(TAG, "server close: ${e.message}") }
        gattServer = null
        notifyChar = null
        serviceAdded = false
        // Forgets every seen device and its backoff, so after a restart all peers may be dialled
        // again.
        peers.clear()
        pendingConnect = null
        scanner = null
        advertiser = null
    }

    // MARK: Sending

    fun send(link: Int, target: FfiMeshTarget, bytes: ByteArray) {
        // Looks up the link number among client links, then server links. A frame for an unknown
        // or not-ready link, for a link the target excludes, or larger than that link's maxFrame
        // is dropped without an error.
        for (c in clients.values) {
            if (c.link == link && c.ready) {
                if (!targets(target, c.neighbour)) return
                if (bytes.size > c.maxFrame) {
                    Log.w(TAG, "frame ${bytes.size} > max ${c.maxFrame}, dropped")
                    return
                }
                enqueue(c.queue, bytes)
                pumpClient(c)
                return
            }
        }
        for (c in servers.values) {
            if (c.link == link && c.ready) {
                if (!targets(target, c.neighbour)) return
                if (bytes.size > c.maxFrame) {
                    Log.w(TAG, "frame ${bytes.size} > max ${c.maxFrame}, dropped")
                    return
                }
                enqueue(c.queue, bytes)
                pumpServer(c)
                return
            }
        }
    }

    /**
     * One matches only the named neighbour, All matches every link, and AllExcept matches every
     * link but the named neighbour.
     */
    private fun targets(t: FfiMeshTarget, neighbour: ULong) = when (t) {
        is FfiMeshTarget.One -> t.neighbour == neighbour
        is FfiMeshTarget.All -> true
        is FfiMeshTarget.AllExcept -> t.neighbour != neighbour
    }

    /**
     * Per-peer queue, bounded. When full, the oldest frame that is
     * shorter than 3 bytes or has bit 0 of byte 2 clear is dropped;
     * if there is none, the oldest frame is dropped.
     */
    private fun enqueue(q: ArrayDeque<ByteArray>, bytes: ByteArray) {
        // With MAX_QUEUE = 64, a 65th frame first removes one queued frame, so the queue never
        // grows past 64.
        if (q.size >= MAX_QUEUE) {
            val it = q.iterator()
            var dropped = false
            while (it.hasNext()) {
                val candidate = it.next()
                // Scans from the oldest frame; for example a queue whose byte 2 values are 0x01,
                // 0x03, 0x02 loses the third frame, since 0x02 has bit 0 clear.
                if (candidate.size < 3 || candidate[2].toInt() and 1 == 0) {
                    it.remove()
                    dropped = true
                    break
                }
            }
            // Every queued frame has bit 0 of byte 2 set, so the oldest one is removed.
            if (!dropped) q.pollFirst()
        }
        q.addLast(bytes)
    }

    /** Central side: writes to the mesh characteristic on the peer's
     * server, without response. */
    private fun pumpClient(c: ClientConn) {
        // At most one write is in flight; onCharacteristicWrite or the housekeeping watchdog
        // clears inFlight and calls this again.
        if (c.closed || !c.ready || c.inFlight) return
        val value = c.queue.pollFirst() ?: return
        val wc = c.writeChar ?: return
        wc.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        wc.setValue(value)
        val ok = try {
            c.gatt?.writeCharacteristic(wc) ?: false
        } catch (e: Exception) {
            false
        }
        // A started write marks the link busy until its completion callback, and the busy counter
        // starts over.
        if (ok) {
            c.inFlight = true
            c.inFlightSince = SystemClock.elapsedRealtime()
            c.busyRetries = 0
        } else if (c.busyRetries < MAX_BUSY_RETRIES) {
            // GATT busy: keep the frame and retry shortly. A peer that
            // stays busy past MAX_BUSY_RETRIES is closed.
            c.queue.addFirst(value)
            c.busyRetries += 1
            handler.postDelayed({ pumpClient(c) }, BUSY_RETRY_MS)
        } else {
            c.queue.addFirst(value)
            Log.w(TAG, "client write keeps failing, closing ${c.device.address}")
            // Closed with backoff, so the peer's failure count rises and its next dial waits
            // longer.
            closeClient(c, backoff = true)
        }
    }

    /** Server side: notifies subscribed centrals, one notification in
     * flight per connection. */
    private fun pumpServer(s: ServerConn) {
        // At most one notification is in flight per central; onNotificationSent or the watchdog
        // clears inFlight and calls this again.
        if (!s.ready || s.inFlight) return
        val server = gattServer ?: return
        val nc = notifyChar ?: return
        val value = s.queue.pollFirst() ?: return
        // The single shared notify characteristic carries the value; this is done only on the
        // handler thread, one link at a time.
        nc.value = value
        val ok = try {
            // The false argument asks for a notification rather than an indication, so the central
            // sends no confirmation.
            server.notifyCharacteristicChanged(s.device, nc, false)
        } catch (e: Exception) {
            false
        }
        if (ok) {
            s.inFlight = true
            s.inFlightSince = SystemClock.elapsedRealtime()
            s.busyRetries = 0
        } else if (s.busyRetries < MAX_BUSY_RETRIES) {
            s.queue.addFirst(value)
            s.busyRetries += 1
            handler.postDelayed({ pumpServer(s) }, BUSY_RETRY_MS)
        } else {
            // A central that keeps refusing notifications: drop the link
            // and cancel the connection.
            s.queue.addFirst(value)
            Log.w(TAG, "notify keeps failing, dropping ${s.device.address}")
            dropServer(s)
            // dropServer only forgets the link; the connection itself is ended here.
            try { server.cancelConnection(s.device) } catch (e: Exception) { Log.w(TAG, "cancelConnection: ${e.message}") }
        }
    }

    // MARK: Server role

    private fun openServer() {
        // addService completes asynchronously; onServiceAdded then marks the service added and
        // starts advertising.
        val manager = btManager ?: return
        val server = try {
            manager.openGattServer(context, serverCallback)
        } catch (e: Exception) {
            Log.w(TAG, "openGattServer failed: ${e.message}")
            null
        }
        if (server == null) {
            // The node can still dial others as a client, but no central can connect to it.
            setStatus("Bluetooth: no GATT server (scan only)")
            return
        }
        gattServer = server
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // Accepts both write types; the client role sends frames without response.
        val meshWrite = BluetoothGattCharacteristic(
            WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        // Carries frames to centrals; a central subscribes by writing the descriptor added below.
        val meshNotify = BluetoothGattCharacteristic(
            NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        meshNotify.addDescriptor(
            BluetoothGattDescriptor(
                CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        // Write-with-response only, so the client's identity write gets a completion that drives
        // its next step.
        val id = BluetoothGattCharacteristic(
            ID_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        service.addCharacteristic(meshWrite)
        service.addCharacteristic(meshNotify)
        service.addCharacteristic(id)
        // Kept so pumpServer can send on it without looking the service up again.
        notifyChar = meshNotify
        if (!server.addService(service)) Log.w(TAG, "addService returned false")
    }

    /**
     * An address that already has a link in either role is ignored, so a peer we dialled that also
     * connects to our server is not counted twice.
     */
    private fun onServerConnected(device: BluetoothDevice) {
        val addr = device.address
        if (clients.containsKey(addr) || servers.containsKey(addr)) return
        // A central beyond MAX_CONNECTIONS is disconnected straight away.
        if (clients.size + servers.size >= MAX_CONNECTIONS) {
            try { gattServer?.cancelConnection(device) } catch (e: Exception) { Log.w(TAG, "cancelConnection: ${e.message}") }
            return
        }
        // The neighbour value stays 0 until the central writes its id to the ID characteristic.
        servers[addr] = ServerConn(device, nextLinkId++)
        refreshStatus()
    }

    private fun onServerDisconnected(addr: String) {
        // Disconnects for addresses we do not track, such as rejected or dropped centrals, end
        // here.
        val s = servers.remove(addr) ?: return
        if (s.ready) {
            s.ready = false
            listener.onNeighbourDown(s.link, s.neighbour)
        }
        refreshStatus()
        // The freed slot may let a waiting peer be dialled now.
        considerAllPeers()
    }

    /**
     * Needs a subscription and an identity. The frame limit is min(mtu − 3, 512): an MTU of 517
     * gives 512, 185 gives 182, and the default 23 gives 20, which is below 64, so the link waits
     * for onMtuChanged to raise it.
     */
    private fun maybeServerReady(c: ServerConn) {
        if (c.ready || !c.subscribed || c.peerNodeId == null) return
        val frame = minOf(c.mtu - 3, MAX_FRAME)
        if (frame < MIN_FRAME) return
        c.ready = true
        c.readyAt = SystemClock.elapsedRealtime()
        c.maxFrame = frame
        listener.onNeighbourUp(c.link, c.neighbour, frame)
        refreshStatus()
    }

    /**
     * Does not disconnect the central; callers that want the connection gone call cancelConnection
     * themselves.
     */
    private fun dropServer(s: ServerConn) {
        servers.remove(s.device.address)
        if (s.ready) {
            s.ready = false
            listener.onNeighbourDown(s.link, s.neighbour)
        }
        refreshStatus()
    }

    /**
     * Runs only once the service is registered; success or failure arrives later in advCallback.
     */
    private fun startAdvertising() {
        if (!running || !serviceAdded || advertising) return
        lastAdvAttempt = SystemClock.elapsedRealtime()
        val a = adapter?.bluetoothLeAdvertiser
        if (a == null) {
            // Without an advertiser the node works as a client only; housekeeping tries again
            // every RESTART_MS.
            Log.w(TAG, "no BLE advertiser on this device (client role only)")
            refreshStatus()
            return
        }
        advertiser = a
        // Connectable so centrals can open a GATT link; a timeout of 0 keeps advertising until it
        // is stopped.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(
                if (lowPower) AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
                else AdvertiseSettings.ADVERTISE_MODE_BALANCED,
            )
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        // The main advertisement holds only the service UUID, which the scan filter in startScan
        // matches.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()
        // Node id in the scan response's service data, so scanners can
        // tell peers apart and skip their own adverts.
        val scanResponse = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceData(ParcelUuid(SERVICE_UUID), myNodeId)
            .build()
        try {
            // advertising stays false here; it is set only when onStartSuccess reports the start.
            a.startAdvertising(settings, data, scanResponse, advCallback)
        } catch (e: Exception) {
            Log.w(TAG, "startAdvertising: ${e.message}")
        }
    }

    // MARK: Client role

    private fun startScan() {
        // The scan filter keeps results to devices advertising the mesh service.
        if (!running || scanning) return
        lastScanAttempt = SystemClock.elapsedRealtime()
        val s = adapter?.bluetoothLeScanner ?: return
        scanner = s
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build())
        val settings = ScanSettings.Builder()
            .setScanMode(if (lowPower) ScanSettings.SCAN_MODE_LOW_POWER else ScanSettings.SCAN_MODE_BALANCED)
            .build()
        try {
            s.startScan(filters, settings, scanCallback)
            scanning = true
            // Only a scan that started counts for the SCAN_RESTART_MS timer.
            lastScanStart = lastScanAttempt
        } catch (e: Exception) {
            Log.w(TAG, "startScan: ${e.message}")
        }
        refreshStatus()
    }

    /**
     * Used for mode changes and the periodic restart; scanning is cleared so startScan does not
     * return early.
     */
    private fun restartScan() {
        try { scanner?.stopScan(scanCallback) } catch (e: Exception) { Log.w(TAG, "stopScan: ${e.message}") }
        scanning = false
        startScan()
    }

    /**
     * The peer id is the first 8 bytes of the service data when at least 8 are present; a result
     * carrying our own id is our own advertisement and is skipped.
     */
    private fun handleScan(result: ScanResult) {
        if (!running) return
        val device = result.device ?: return
        val addr = device.address
        val sid = result.scanRecord?.getServiceData(ParcelUuid(SERVICE_UUID))
        val peerId = if (sid != null && sid.size >= 8) sid.copyOf(8) else null
        if (peerId != null && peerId.contentEquals(myNodeId)) return
        val now = SystemClock.elapsedRealtime()
        // A new address gets a Peer stamped with firstSeen, which starts the WAIT_FOR_PEER_MS
        // delay in considerConnect.
        val p = peers.getOrPut(addr) { Peer(device, now) }
        p.device = device
        p.lastSeen = now
        p.rssi = result.rssi
        // A result without service data leaves an earlier id in place.
        if (peerId != null) p.nodeId = peerId
        considerConnect(p)
    }

    // MARK: Client connections

    private fun considerAllPeers() {
        // Iterates a copy of the peers, since connecting can change the maps the loop would
        // otherwise be walking.
        for (p in peers.values.toList()) considerConnect(p)
    }

    /**
     * Gates are checked in order: running, no link to this address, no other dial pending, backoff
     * expired, no link to the same node id, the waiting rule, and last a free or freed slot, so a
     * link is only evicted for a peer that is then dialled.
     */
    private fun considerConnect(p: Peer) {
        if (!running) return
        val addr = p.device.address
        if (clients.containsKey(addr)) return
        if (pendingConnect != null) return
        val now = SystemClock.elapsedRealtime()
        if (now < p.nextAttempt) return
        val id = p.nodeId
        if (id != null) {
            // Already connected to this node identity from another address.
            if (servers.values.any { it.peerNodeId?.contentEquals(id) == true }) return
            if (clients.values.any { it.peerNodeId?.contentEquals(id) == true }) return
            // When our id is the higher one, wait a beat before dialling:
            // the other side may dial first.
            if (Util.compareUnsigned(myNodeId, id) > 0 && now - p.firstSeen < WAIT_FOR_PEER_MS) return
        } else if (now - p.firstSeen < WAIT_FOR_PEER_MS) {
            return
        }
        // A full set of links is only broken into by makeRoomFor; otherwise the peer waits.
        if (clients.size + servers.size >= MAX_CONNECTIONS) {
            if (!makeRoomFor(p, now)) return
        }
        connect(p)
    }

    /**
     * All slots are taken: evict the weakest client link that became
     * ready less than [STABLE_MS] ago, if the new peer is at least
     * 10 dBm stronger.
     */
    private fun makeRoomFor(p: Peer, now: Long): Boolean {
        // Only client links that are ready and younger than STABLE_MS can be evicted; server links
        // and stable client links are never chosen.
        var worstAddr: String? = null
        var worstRssi = Int.MAX_VALUE
        for (c in clients.values) {
            if (!c.ready || now - c.readyAt >= STABLE_MS) continue
            // A link whose address has no scan entry counts as −127 dBm, the weakest possible.
            val r = peers[c.device.address]?.rssi ?: -127
            if (r < worstRssi) {
                worstRssi = r
                worstAddr = c.device.address
            }
        }
        val victim = worstAddr?.let(clients::get) ?: return false
        // The new peer must beat the weakest link by 10 dB: against a −80 dBm link, −70 dBm evicts
        // it and −72 dBm does not.
        if (p.rssi < worstRssi + 10) return false
        closeClient(victim, backoff = false)
        return true
    }

    /**
     * The entry and pendingConnect are set before connectGatt, so no other dial starts while this
     * one is under way.
     */
    private fun connect(p: Peer) {
        val addr = p.device.address
        // The node id known from the scan at this moment fixes the link's neighbour value for the
        // link's lifetime.
        val c = ClientConn(p.device, nextLinkId++, p.nodeId)
        clients[addr] = c
        pendingConnect = c
        val gatt = try {
            // autoConnect is false, so this is a direct connection attempt over the LE transport.
            p.device.connectGatt(context, false, clientCallback(c), BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            Log.w(TAG, "connectGatt: ${e.message}")
            null
        }
        if (gatt == null) {
            // A failed connectGatt counts as a failure and backs off the peer.
            closeClient(c, backoff = true)
            return
        }
        c.gatt = gatt
        refreshStatus()
    }

    /**
     * Each connection gets its own callback bound to its ClientConn; every event is posted to the
     * handler, and events for a closed connection are dropped.
     */
    private fun clientCallback(conn: ClientConn) = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (conn.closed) {
                    // A connection that was closed while connecting still gets its GATT handle
                    // closed here.
                    try { gatt.close() } catch (e: Exception) { Log.w(TAG, "late close: ${e.message}") }
                    return@post
                }
                // The handshake runs MTU request, then service discovery, then identity write,
                // then CCCD write, each step started from the previous step's callback.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // MTU before services. If the MTU request is refused,
                    // go straight to discovery.
                    if (!gatt.requestMtu(REQUEST_MTU)) {
                        if (!gatt.discoverServices()) closeClient(conn, backoff = true)
                    }
                } else {
                    Log.i(TAG, "client ${conn.device.address} down: status=$status state=$newState")
                    // A link that never reached ready counts as a failed attempt; a ready link's
                    // drop is judged by its age in closeClient.
                    closeClient(conn, backoff = !conn.ready)
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
                if (conn.closed) return@post
                // A refused MTU falls back to 23, which gives a frame of 20; onDescriptorWrite
                // then closes the link as too small.
                conn.mtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23
                if (!gatt.discoverServices()) closeClient(conn, backoff = true)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                if (conn.closed) return@post
                // Discovery failure backs off the peer like any other failed handshake.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    closeClient(conn, backoff = true)
                    return@post
                }
                // Both mesh characteristics must exist; a device with only part of the service is
                // closed and backed off.
                val wc = gatt.getService(SERVICE_UUID)?.getCharacteristic(WRITE_UUID)
                val nc = gatt.getService(SERVICE_UUID)?.getCharacteristic(NOTIFY_UUID)
                if (wc == null || nc == null) {
                    Log.w(TAG, "peer ${conn.device.address} lacks our service")
                    closeClient(conn, backoff = true)
                    return@post
                }
                conn.writeChar = wc
                conn.notifyChar = nc
                // 1: identity write. 2: CCCD. Then ready.
                val id = gatt.getService(SERVICE_UUID)?.getCharacteristic(ID_UUID)
                // Step 1 means the identity write is outstanding; onCharacteristicWrite moves on
                // to step 2.
                conn.step = 1
                if (id != null) {
                    id.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    id.setValue(myNodeId)
                    // The write's completion in onCharacteristicWrite continues the chain.
                    if (gatt.writeCharacteristic(id)) return@post
                }
                // Identity characteristic missing or write rejected: go on
                // without it.
                conn.step = 2
                enableNotifications(conn)
            }
        }

        // The write status is not checked: an identity write completion moves to the subscription
        // step, and a frame write completion frees the in-flight slot and sends the next queued
        // frame.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            // The UUID is read before posting so the posted block does not depend on the
            // characteristic object later.
            val uuid = ch.uuid
            handler.post {
                if (conn.closed) return@post
                if (uuid == ID_UUID && conn.step == 1) {
                    conn.step = 2
                    enableNotifications(conn)
                } else if (uuid == WRITE_UUID) {
                    conn.inFlight = false
                    pumpClient(conn)
                }
            }
        }

        // Only a completed subscription write makes the link ready; the frame limit is then
        // checked as in maybeServerReady.
        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val uuid = d.uuid
            handler.post {
                if (conn.closed || uuid != CCCD_UUID) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    closeClient(conn, backoff = true)
                    return@post
                }
                // For example, an MTU of 247 gives min(244, 512) = 244.
                val frame = minOf(conn.mtu - 3, MAX_FRAME)
                if (frame < MIN_FRAME) {
                    Log.w(TAG, "peer ${conn.device.address} MTU ${conn.mtu} too small")
                    closeClient(conn, backoff = true)
                    return@post
                }
                conn.ready = true
                conn.readyAt = SystemClock.elapsedRealtime()
                conn.maxFrame = frame
                // Clearing the pending dial lets considerConnect start the next one.
                if (pendingConnect === conn) pendingConnect = null
                // A completed handshake resets the peer's failure count, so the next failure backs
                // off from 1 s again.
                peers[conn.device.address]?.failures = 0
                // Ask for a fast connection interval.
                try {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                } catch (e: Exception) { Log.w(TAG, "connection priority: ${e.message}") }
                // Reported before resolveDuplicates, so a duplicate link can go up and then
                // straight down.
                listener.onNeighbourUp(conn.link, conn.neighbour, frame)
                // Both sides may now hold a link with the same
                // peer id (simultaneous dial). Keep one: the
                // connection initiated by the lower id.
                resolveDuplicates()
                refreshStatus()
                // Other peers may now be dialled, since pendingConnect is clear.
                considerAllPeers()
            }
        }

        // Older platforms call this overload; the value is copied before posting so the posted
        // block holds its own bytes.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            val v = ch.value ?: return
            val uuid = ch.uuid
            val bytes = v.copyOf()
            handler.post {
                // Notifications that arrive before the link is ready, or on another
                // characteristic, are dropped.
                if (conn.closed || !conn.ready || uuid != NOTIFY_UUID) return@post
                listener.onMeshBytes(conn.link, conn.neighbour, bytes)
            }
        }

        // Newer platforms call this overload with the value passed in.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            val uuid = ch.uuid
            val bytes = value.copyOf()
            handler.post {
                if (conn.closed || !conn.ready || uuid != NOTIFY_UUID) return@post
                listener.onMeshBytes(conn.link, conn.neighbour, bytes)
            }
        }
    }

    /**
     * Enables local delivery, then writes the descriptor on the peer; the peer only sends
     * notifications once that write lands, and its completion arrives in onDescriptorWrite.
     */
    @Suppress("DEPRECATION")
    private fun enableNotifications(conn: ClientConn) {
        val gatt = conn.gatt ?: return
        val nc = conn.notifyChar ?: return
        gatt.setCharacteristicNotification(nc, true)
        val cccd = nc.getDescriptor(CCCD_UUID)
        if (cccd == null) {
            closeClient(conn, backoff = true)
            return
        }
        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // A refused descriptor write closes the link with backoff.
        if (!gatt.writeDescriptor(cccd)) closeClient(conn, backoff = true)
    }

    /**
     * Idempotent through closed, so late callbacks and repeated calls do nothing.
     */
    private fun closeClient(conn: ClientConn, backoff: Boolean) {
        if (conn.closed) return
        conn.closed = true
        val addr = conn.device.address
        // Removes the map entry only if it still holds this connection.
        if (clients[addr] === conn) clients.remove(addr)
        if (pendingConnect === conn) pendingConnect = null
        conn.gatt?.let { gatt ->
            try { gatt.disconnect() } catch (e: Exception) { Log.w(TAG, "disconnect: ${e.message}") }
            // Close a little after disconnect.
            handler.postDelayed({
                try { gatt.close() } catch (e: Exception) { Log.w(TAG, "gatt close: ${e.message}") }
            }, 300)
        }
        // The Listener hears of the loss only if it had heard of the link.
        if (conn.ready) {
            conn.ready = false
            listener.onNeighbourDown(conn.link, conn.neighbour)
        }
        val now = SystemClock.elapsedRealtime()
        peers[addr]?.let { p ->
            // A link that lived long is not a failure, whatever its
            // final disconnect looks like.
            if (conn.readyAt != 0L && now - conn.readyAt >= STABLE_MS) p.failures = 0
            // A link that was ready for less than STABLE_MS counts as a failure even when no
            // backoff was asked for.
            if (backoff || (conn.readyAt != 0L && now - conn.readyAt < STABLE_MS)) {
                p.failures += 1
            }
            val wait = if (p.failures > 0) {
                // Waits double per failure up to 30 s: 1 failure gives 1 s, 2 give 2 s, 3 give 4
                // s, 5 give 16 s, and 6 or more give 32 s, capped to 30 s. With no failures the
                // wait is 1 s.
                minOf(MAX_BACKOFF_MS, BASE_BACKOFF_MS shl minOf(p.failures - 1, 5))
            } else {
                BASE_BACKOFF_MS
            }
            p.nextAttempt = now + wait
        }
        refreshStatus()
    }

    /**
     * Two nodes can dial each other at once and end up with a client
     * and a server link to the same peer id. The link initiated by the
     * lower id is kept, so both sides pick the same one.
     */
    private fun resolveDuplicates() {
        for (c in clients.values.toList()) {
            val id = c.peerNodeId ?: continue
            val server = servers.values.firstOrNull { it.peerNodeId?.contentEquals(id) == true }
                ?: continue
            // Our id is lower: keep our client link, drop the server link.
            if (Util.compareUnsigned(myNodeId, id) < 0) {
                // The server link is forgotten first and then its connection is ended.
                dropServer(server)
                try { gattServer?.cancelConnection(server.device) } catch (e: Exception) { Log.w(TAG, "cancelConnection: ${e.message}") }
            } else {
                // Our id is the higher one, so the peer's dial to us wins and our client link
                // goes, without backoff.
                closeClient(c, backoff = false)
            }
        }
    }

    // MARK: Housekeeping

    private fun housekeepingStep() {
        // Runs every HOUSEKEEPING_MS (1 s) while opened.
        val now = SystemClock.elapsedRealtime()
        if (!running) {
            // While stopped, retries start every RESTART_MS (5 s) after the previous attempt.
            if (now - lastStartAttempt > RESTART_MS) tryStart()
            return
        }
        for (c in clients.values.toList()) {
            // inFlightSince is stamped at write time; a write that
            // never completes leaves the link stuck forever otherwise.
            if (c.inFlight && now - c.inFlightSince > WRITE_WATCHDOG_MS) {
                c.inFlight = false
                pumpClient(c)
            }
            // Covers the whole handshake: a link not ready 15 s after its ClientConn was created
            // is closed with backoff.
            if (!c.ready && now - c.startedAt > CONNECT_TIMEOUT_MS) {
                Log.w(TAG, "connect timeout ${c.device.address}")
                closeClient(c, backoff = true)
            }
        }
        for (s in servers.values.toList()) {
            if (s.inFlight && now - s.inFlightSince > WRITE_WATCHDOG_MS) {
                s.inFlight = false
                pumpServer(s)
            }
            // A central that never becomes ready would otherwise occupy
            // a connection slot forever.
            val stalled = if (s.subscribed) {
                now - s.subscribedAt > MTU_WAIT_MS
            } else {
                now - s.connectedAt > SUBSCRIBE_WAIT_MS
            }
            if (!s.ready && stalled) {
                val addr = s.device.address
                dropServer(s)
                // Only cancel the underlying connection if we don't also
                // hold an outbound link to this peer.
                if (!clients.containsKey(addr)) {
                    try { gattServer?.cancelConnection(s.device) } catch (e: Exception) { Log.w(TAG, "cancelConnection: ${e.message}") }
                }
            }
        }
        val it = peers.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            // A peer unseen for 60 s is forgotten with its backoff state, unless a client link to
            // it exists.
            if (now - entry.value.lastSeen > PEER_EXPIRY_MS && !clients.containsKey(entry.key)) it.remove()
        }
        // Advertising is retried only once the service is added, 5 s after the previous attempt.
        if (serviceAdded && !advertising && now - lastAdvAttempt > RESTART_MS) startAdvertising()
        if (!scanning && now - lastScanAttempt > RESTART_MS) startScan()
        // Restart long-running scans periodically.
        if (scanning && now - lastScanStart > SCAN_RESTART_MS) restartScan()
        // Peers whose backoff or waiting time has ended are dialled here.
        considerAllPeers()
    }

    private fun setStatus(s: String) {
        // The text is written only when it changed, but the Listener is always notified.
        if (s != status) status = s
        listener.onMeshStatus()
    }

    private fun refreshStatus() {
        // While stopped the current text is kept, so the reason tryStart gave stays visible.
        val n = readyCount
        val s = when {
            !running -> status
            // "listen only" means links exist but this node is not advertising.
            n > 0 -> "Bluetooth: $n linked${if (advertising) "" else " (listen only)"}"
            advertising && scanning -> "Bluetooth: searching"
            scanning -> "Bluetooth: searching (not advertising)"
            else -> "Bluetooth: starting"
        }
        setStatus(s)
    }

    // MARK: Callbacks

    private val btStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // The state is read on the broadcast thread; the reaction runs on the handler.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            handler.post {
                // A broadcast posted before close() is ignored once closed.
                if (!opened) return@post
                when (state) {
                    // tryStart does nothing if already running, so a repeated ON is harmless.
                    BluetoothAdapter.STATE_ON -> tryStart()
                    BluetoothAdapter.STATE_OFF,
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        // Turning off tears everything down at once rather than waiting for each
                        // link's disconnect.
                        stopAll()
                        setStatus("Bluetooth is off")
                    }
                }
            }
        }
    }

    /**
     * Exceptions are caught and logged so one bad pass does not end the loop; it stops only once
     * closed.
     */
    private val housekeeping = object : Runnable {
        override fun run() {
            if (!opened) return
            try {
                housekeepingStep()
            } catch (e: Exception) {
                Log.w(TAG, "housekeeping: ${e.javaClass.simpleName}: ${e.message}")
            }
            handler.postDelayed(this, HOUSEKEEPING_MS)
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        // A failed add leaves serviceAdded false, so advertising never starts until a later
        // restart opens a new server.
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            handler.post {
                if (!running) return@post
                if (status == BluetoothGatt.GATT_SUCCESS && service.uuid == SERVICE_UUID) {
                    serviceAdded = true
                    // Advertising may start now that the service is
                    // registered.
                    startAdvertising()
                } else {
                    Log.w(TAG, "service add failed: status $status")
                }
            }
        }

        // Only connect and disconnect states are handled; intermediate states are ignored.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            val addr = device.address
            handler.post {
                // Events after stopAll are ignored.
                if (!running) return@post
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> onServerConnected(device)
                    BluetoothProfile.STATE_DISCONNECTED -> onServerDisconnected(addr)
                }
            }
        }

        // The central's negotiated MTU may be the last missing condition for readiness.
        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            val addr = device.address
            handler.post {
                val s = servers[addr] ?: return@post
                s.mtu = mtu
                maybeServerReady(s)
            }
        }

        // Success is answered on the binder thread before the value is looked at, and the value is
        // copied before posting.
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            ch: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {
            if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            val bytes = value?.copyOf() ?: return
            val uuid = ch.uuid
            val addr = device.address
            handler.post {
                val s = servers[addr] ?: return@post
                when (uuid) {
                    WRITE_UUID -> {
                        // Frames from a central that is not yet ready are dropped.
                        if (s.ready) listener.onMeshBytes(s.link, s.neighbour, bytes)
                    }
                    // Only an 8-byte write sets the identity; other lengths are ignored.
                    ID_UUID -> if (bytes.size == 8) {
                        s.peerNodeId = bytes
                        // Derived with Util.fnv64 from the id, as ClientConn does, so both roles
                        // give one node the same neighbour value.
                        s.neighbour = Util.fnv64(bytes)
                        // Duplicates are resolved as soon as the id is known, before this link can
                        // turn ready.
                        resolveDuplicates()
                        maybeServerReady(s)
                    }
                }
            }
        }

        // Success is answered before the descriptor UUID is checked; only the subscription
        // descriptor changes link state.
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            d: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {
            if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            if (d.uuid != CCCD_UUID) return
            // Tests the notification bit of the first byte: 0x01 enables, while 0x00 or an
            // indication-only 0x02 counts as disabling.
            val enable = value != null && value.isNotEmpty() &&
                value[0].toInt() and BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0].toInt() != 0
            val addr = device.address
            handler.post {
                val s = servers[addr] ?: return@post
                if (enable) {
                    // subscribedAt records only the first subscription, so a repeated enable does
                    // not extend the MTU_WAIT_MS window.
                    if (!s.subscribed) {
                        s.subscribed = true
                        s.subscribedAt = SystemClock.elapsedRealtime()
                    }
                    maybeServerReady(s)
                } else {
                    s.subscribed = false
                    if (s.ready) {
                        s.ready = false
                        listener.onNeighbourDown(s.link, s.neighbour)
                        refreshStatus()
                    }
                }
            }
        }

        // The send status is ignored; any completion frees the slot and sends the next frame.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            val addr = device.address
            handler.post {
                val s = servers[addr] ?: return@post
                s.inFlight = false
                pumpServer(s)
            }
        }
    }

    private val advCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settings: AdvertiseSettings) {
            handler.post {
                advertising = true
                refreshStatus()
            }
        }

        override fun onStartFailure(errorCode: Int) {
            handler.post {
                // An already-started advertiser counts as advertising; any other failure clears
                // the flag so housekeeping retries.
                advertising = (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED)
                Log.w(TAG, "advertising failed: $errorCode")
                refreshStatus()
            }
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results are handled on the handler, as all other state changes are.
            handler.post { handleScan(result) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            val list = results ?: return
            handler.post { for (r in list) handleScan(r) }
        }

        override fun onScanFailed(errorCode: Int) {
            handler.post {
                // Clearing the flag lets housekeeping start a new scan 5 s after the previous
                // attempt.
                scanning = false
                Log.w(TAG, "scan failed: $errorCode")
                refreshStatus()
            }
        }
    }

    // MARK: Per-link state

    private class Peer(var device: BluetoothDevice, val firstSeen: Long) {
        /**
         * Updated by every scan result; peers unseen for PEER_EXPIRY_MS are removed.
         */
        var lastSeen = firstSeen
        /**
         * −127 until the first result gives a real reading; makeRoomFor compares these values.
         */
        var rssi = -127
        /**
         * Null until a scan response carries the id; considerConnect then waits WAIT_FOR_PEER_MS.
         */
        var nodeId: ByteArray? = null
        /**
         * Raised by failed or short-lived links and cleared by a completed handshake or a stable
         * link; sets the backoff exponent.
         */
        var failures = 0
        /**
         * considerConnect does not dial this peer before this time.
         */
        var nextAttempt = 0L
    }

    private inner class ServerConn(val device: BluetoothDevice, val link: Int) {
        var subscribed = false
        var peerNodeId: ByteArray? = null
        /**
         * 0 until the central writes its id.
         */
        var neighbour: ULong = 0u
        /**
         * The default ATT MTU until the central negotiates a larger one.
         */
        var mtu = 23
        var maxFrame = 0
        var readyAt = 0L
        var ready = false
        val queue = ArrayDeque<ByteArray>()
        var inFlight = false
        /** Set whenever a notification goes in flight. Stuck = link died
         * without telling us. */
        var inFlightSince = 0L
        /** Consecutive busy pump attempts; reset on a successful send. */
        var busyRetries = 0
        /**
         * Used for the SUBSCRIBE_WAIT_MS stall check.
         */
        val connectedAt = SystemClock.elapsedRealtime()
        var subscribedAt = 0L
    }

    /**
     * The node id is fixed when the link is created; without one the neighbour comes from the "A:"
     * prefix plus the device address, so it differs from the value the server role would derive
     * for that node.
     */
    private inner class ClientConn(val device: BluetoothDevice, val link: Int, val peerNodeId: ByteArray?) {
        var gatt: BluetoothGatt? = null
        var writeChar: BluetoothGattCharacteristic? = null
        var notifyChar: BluetoothGattCharacteristic? = null
        var mtu = 23
        var maxFrame = 0
        var readyAt = 0L
        var ready = false
        var closed = false
        var inFlight = false
        var inFlightSince = 0L
        var busyRetries = 0
        val queue = ArrayDeque<ByteArray>()
        /**
         * Handshake step: 0 before discovery, 1 awaiting the identity write, 2 awaiting the
         * subscription write.
         */
        var step = 0
        val neighbour: ULong = if (peerNodeId != null) Util.fnv64(peerNodeId) else Util.fnv64("A:" + device.address)
        /**
         * Start of the CONNECT_TIMEOUT_MS window checked by housekeeping.
         */
        var startedAt = SystemClock.elapsedRealtime()
    }

    companion object {
        private const val TAG = "BleMesh"

        /** Maximum simultaneous connections, both roles combined. */
        const val MAX_CONNECTIONS = 7

        /** Application frame ceiling. */
        private const val MAX_FRAME = 512

        /** Links whose frame limit is below this are not used. */
        private const val MIN_FRAME = 64

        /** MTU requested by the client role. */
        private const val REQUEST_MTU = 517

        /**
         * Frames queued per link before enqueue starts dropping.
         */
        private const val MAX_QUEUE = 64

        private const val BASE_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 30_000L
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val HOUSEKEEPING_MS = 1_000L
        private const val RESTART_MS = 5_000L
        private const val WRITE_WATCHDOG_MS = 1_500L
        private const val STABLE_MS = 60_000L
        private const val PEER_EXPIRY_MS = 60_000L
        private const val SUBSCRIBE_WAIT_MS = 20_000L
        private const val MTU_WAIT_MS = 4_000L
        /**
         * 20 ms between busy retries and 100 retries give about 2 s before a link is given up.
         */
        private const val BUSY_RETRY_MS = 20L
        private const val MAX_BUSY_RETRIES = 100
        private const val SCAN_RESTART_MS = 10 * 60_000L
        private const val WAIT_FOR_PEER_MS = 4_000L

        /**
         * The four mesh UUIDs differ only in their first group.
         */
        val SERVICE_UUID: UUID = UUID.fromString("6f1c0001-5b6e-4c1f-9a3d-2f7e8c4b1a90")
        val WRITE_UUID: UUID = UUID.fromString("6f1c0002-5b6e-4c1f-9a3d-2f7e8c4b1a90")
        val NOTIFY_UUID: UUID = UUID.fromString("6f1c0003-5b6e-4c1f-9a3d-2f7e8c4b1a90")
        val ID_UUID: UUID = UUID.fromString("6f1c0004-5b6e-4c1f-9a3d-2f7e8c4b1a90")
        /**
         * The standard Client Characteristic Configuration Descriptor, written by centrals to
         * subscribe.
         */
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
