package com.tordaren.hopperbagcollector

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for one HPB urine-volume meter, a Bluetooth LE device, played through Robolectric's
 * Bluetooth shadows for the tests and the start. It advertises its name and address to a running
 * scan, offers the Nordic UART Service with its notify and write characteristics, sends the
 * packets it is given and keeps the commands that the phone wrote to it.
 */
class MeterStandIn(
    context: Context,
    val name: String = "HPB-01",
    val address: String = "C4:DE:E2:12:34:56",
) {
    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    private val device = adapter.getRemoteDevice(address)
    private val service = BluetoothGattService(BleManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val notify = BluetoothGattCharacteristic(
        BleManager.NOTIFY_UUID,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ,
    )
    private val write = BluetoothGattCharacteristic(
        BleManager.WRITE_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    )

    /** The commands that the phone wrote, in order. */
    val received = mutableListOf<String>()

    init {
        notify.addDescriptor(
            BluetoothGattDescriptor(BleManager.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE),
        )
        service.addCharacteristic(notify)
        service.addCharacteristic(write)
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
    }

    /** Advertises once to every running scan; a phone that connects then finds the service. */
    fun advertise(rssi: Int = -58) {
        val known = shadowOf(device).bluetoothGatts.size
        val result = ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { callback ->
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
        settle()
        shadowOf(device).bluetoothGatts.drop(known).forEach { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(notify)
            shadowOf(gatt).notifyConnection(address)
        }
        settle()
    }

    /** True while a phone holds an open connection to the meter. */
    fun isConnected(): Boolean = shadowOf(device).bluetoothGatts.any { !shadowOf(it).isClosed }

    /** Advertises, lets the phone connect, and sends the packet's text with its CR LF. */
    fun sendReading(text: String) {
        advertise()
        send("$text\r\n".toByteArray(Charsets.US_ASCII))
    }

    /** Sends one packet as a notification on the open connection. */
    fun send(packet: ByteArray) {
        val gatt = shadowOf(device).bluetoothGatts.last { !shadowOf(it).isClosed }
        val before = shadowOf(gatt).latestWrittenBytes
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify, packet)
        settle()
        val after = shadowOf(gatt).latestWrittenBytes
        if (after !== before) received += String(after, Charsets.US_ASCII)
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()
}
