/*
 * Drives one Bluetooth LE meter session at a time over the platform scanner and GATT client, and
 * reports each step through one Listener. A scan result named with the meter prefix stops the scan
 * and opens a connection. That connection then goes through service discovery, a
 * notification-descriptor write, one notified packet and one command write. Every end of that
 * chain goes through finishSession, which closes the connection and scans again. The gatt field is
 * the shared state: while it is set, scanning stays off, other meters are ignored and only that
 * session's events run, and close() ends all of it for good.
 */
package com.tordaren.hopperbagcollector

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * Scans for HPB meters and takes one reading per connection: connect, enable notifications on the
 * Nordic UART Service, parse the 20-byte packet, write the command back, disconnect and scan on.
 * BleCollectorService checks the Bluetooth permissions before it starts a scan.
 */
@SuppressLint("MissingPermission")
internal class BleManager(private val context: Context) {
    /**
     * onActivity fires for each scan result, and for each GATT event that still belongs to the
     * live session, ahead of the more specific callback; onLog carries the step messages.
     */
    interface Listener {
        fun onActivity()
        fun onDeviceFound(deviceName: String)
        fun onDataReceived(data: IksData)
        fun onStatusChanged(status: String)
        fun onScanCycleStarted()
        fun onScanDeviceFound(deviceName: String, address: String, rssi: Int)
        fun onLog(message: String)
    }

    companion object {
        private const val METER_NAME_PREFIX = "HPB"
        /**
         * SERVICE_UUID holds the characteristic the command is written to (WRITE_UUID) and the one
         * the meter notifies packets on (NOTIFY_UUID).
         */
        val SERVICE_UUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val WRITE_UUID: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val NOTIFY_UUID: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        /**
         * The standard Client Characteristic Configuration descriptor; writing
         * ENABLE_NOTIFICATION_VALUE to it asks the meter to start sending notifications.
         */
        val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Null when the system has no BluetoothManager; startScan then reports Bluetooth as off, and
     * stopScan has no scanner to stop.
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    // GATT callbacks arrive on a binder thread; the listener is only called on the main thread.
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cleared by close(), so any callback that still arrives afterwards reports to nobody.
     */
    private var listener: Listener? = null
    /**
     * Set by connect and cleared only by closeGatt; while non-null it blocks startScan and new
     * connections, and it is the key onSession checks events against.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * True between a started scan and stopScan or onScanFailed; stopScan only calls the scanner
     * while it is true, so a second stopScan does nothing.
     */
    private var scanning = false
    /**
     * One-way flag set by close(); afterwards startScan returns at once and posted GATT events are
     * dropped.
     */
    private var closed = false

    /**
     * The same callback object is passed to both startScan and stopScan, which is how the scanner
     * knows which scan to stop.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Prefers the name in the advertisement, then the device's known name; with neither,
            // the empty name never matches the meter prefix, so the device is only listed.
            val name = result.scanRecord?.deviceName ?: device.name ?: ""
            listener?.onActivity()
            listener?.onScanDeviceFound(name, device.address, result.rssi)
            // Only the first meter seen is taken; the others wait for the next scan.
            if (scanning && gatt == null && name.startsWith(METER_NAME_PREFIX)) {
                connect(device, name)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // Only the flag is reset and the error logged; no retry is scheduled in this class, so
            // scanning stays off until something calls startScan again.
            scanning = false
            listener?.onLog("BLE 검색 실패 (오류 $errorCode)")
        }
    }

    /**
     * Each callback hands its work to onSession, so session state is only touched on the main
     * thread, in the order events arrived.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            onSession(gatt) {
                // The status code is not consulted here; only the new state decides, and
                // intermediate states such as connecting fall through both branches unhandled.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    listener?.onLog("연결 완료")
                    gatt.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    finishSession("측정기 연결 끊김")
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            onSession(gatt) {
                val notify = gatt.getService(SERVICE_UUID)?.getCharacteristic(NOTIFY_UUID)
                val descriptor = notify?.getDescriptor(CLIENT_CONFIG_UUID)
                // A failed discovery and any missing link among service, notify characteristic and
                // its descriptor all end the session the same way and return to scanning.
                if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null) {
                    finishSession("측정기 서비스를 찾을 수 없습니다.")
                    return@onSession
                }
                listener?.onLog("서비스 검색 완료")
                listener?.onLog("Notify 설정 중")
                // This only enables delivery on the phone's side; the descriptor write below is
                // what makes the meter send.
                gatt.setCharacteristicNotification(notify, true)
                val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                // From API 33 the value is passed with the call; older releases read it from the
                // descriptor object, so it is set there first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(descriptor, enable)
                } else {
                    @Suppress("DEPRECATION")
                    descriptor.value = enable
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(descriptor)
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            onSession(gatt) {
                // On success nothing else happens: the session stays open until the meter notifies
                // a packet.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    listener?.onLog("Notify 설정 완료")
                    listener?.onLog("수신 준비 완료")
                } else {
                    finishSession("Notify 설정 실패 (오류 $status)")
                }
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            // Copied before posting so the queued event keeps its own bytes whatever becomes of
            // the array after this callback returns.
            val packet = value.copyOf()
            onSession(gatt) { handlePacket(gatt, packet) }
        }

        // Called instead of the form above before API 33.
        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // A null value leaves nothing to parse, and the event is dropped without touching the
            // session.
            @Suppress("DEPRECATION")
            val packet = characteristic.value?.copyOf() ?: return
            onSession(gatt) { handlePacket(gatt, packet) }
        }

        // Whatever the status, the command write ends the session, which is what limits each
        // connection to one reading; a failed write is only logged.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            onSession(gatt) {
                listener?.onLog(if (status == BluetoothGatt.GATT_SUCCESS) "명령 전송 완료" else "명령 전송 실패 (오류 $status)")
                finishSession("연결 해제")
            }
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * True from the moment connectGatt returns a session until closeGatt clears it, including
     * while discovery and notification setup are still running.
     */
    fun isGattSessionActive(): Boolean = gatt != null

    /**
     * Starts a new scan cycle, stopping a running one first. While a meter is connected the scan
     * waits; it starts again when that session ends.
     */
    fun startScan() {
        // finishSession clears gatt before it calls back in here, which is what restarts scanning
        // after each session.
        if (closed || gatt != null) return
        // A disabled adapter is treated like a missing one.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            listener?.onStatusChanged("Bluetooth가 꺼져 있습니다.")
            return
        }
        // Stops any running scan with the same callback first, so the scanner never holds this
        // callback twice.
        stopScan()
        scanner.startScan(scanCallback)
        scanning = true
        listener?.onScanCycleStarted()
        listener?.onLog("검색 시작")
    }

    /**
     * closed and the null listener come first so events already posted, or callbacks arriving
     * meanwhile, report nothing; removing the handler's messages drops queued session events
     * before the scan and connection are shut.
     */
    fun close() {
        closed = true
        listener = null
        handler.removeCallbacksAndMessages(null)
        stopScan()
        closeGatt()
    }

    private fun stopScan() {
        if (!scanning) return
        scanning = false
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    private fun connect(device: BluetoothDevice, name: String) {
        // The scan is stopped before connecting; it restarts only through finishSession.
        stopScan()
        listener?.onDeviceFound(name)
        listener?.onLog("장치 발견: $name")
        listener?.onLog("연결 시도: ${device.address}")
        // autoConnect false asks for a direct connection now, and TRANSPORT_LE keeps the link on
        // Bluetooth LE.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // A null result leaves no session, so finishSession here only logs and goes back to
        // scanning.
        if (gatt == null) finishSession("측정기 연결 실패")
    }

    /** Runs a GATT event on the main thread, unless its session has ended since. */
    private fun onSession(session: BluetoothGatt, event: () -> Unit) {
        // Posting moves the event from the binder thread to the main looper.
        handler.post {
            // An event whose session was closed or replaced after it was posted no longer equals
            // gatt and is dropped, as is everything after close().
            if (!closed && session == gatt) {
                listener?.onActivity()
                event()
            }
        }
    }

    private fun handlePacket(session: BluetoothGatt, packet: ByteArray) {
        // The parser gets the raw bytes, the meter's address and this phone's id; a null result
        // means the packet did not have the expected form.
        val data = BleParser.parse(packet, session.device.address, PhoneId.get(context))
        // A malformed packet is only logged: the session stays open, no command is written and the
        // meter can notify again.
        if (data == null) {
            listener?.onLog("측정 데이터 형식 오류 (${packet.size} bytes)")
            return
        }
        listener?.onLog("데이터 해석 완료")
        // The reading is delivered before the command is written, so a missing characteristic or a
        // failed write does not lose it.
        listener?.onDataReceived(data)

        val write = session.getService(SERVICE_UUID)?.getCharacteristic(WRITE_UUID)
        if (write == null) {
            finishSession("명령 특성을 찾을 수 없습니다.")
            return
        }
        // Read from the stored setting at each reading, so a changed value applies from the next
        // packet; with the default 598 the bytes sent are the ASCII text C598.
        val command = CommandSettings.formatCommand(CommandSettings.get(context))
            .toByteArray(Charsets.US_ASCII)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            session.writeCharacteristic(write, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            @Suppress("DEPRECATION")
            write.value = command
            write.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            @Suppress("DEPRECATION")
            session.writeCharacteristic(write)
        }
    }

    /**
     * closeGatt must run before startScan, since startScan returns at once while gatt is still
     * set.
     */
    private fun finishSession(message: String) {
        closeGatt()
        listener?.onLog(message)
        startScan()
    }

    private fun closeGatt() {
        // disconnect drops the link and close releases the client; both run on the same session
        // object before the field is cleared.
        gatt?.let { session ->
            session.disconnect()
            session.close()
        }
        // Cleared even when no session existed, so a second closeGatt changes nothing.
        gatt = null
    }
}
