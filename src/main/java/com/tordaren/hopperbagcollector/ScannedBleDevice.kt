/*
 * Holds one BLE scan result: device name, address and signal strength.
 */
package com.tordaren.hopperbagcollector

data class ScannedBleDevice(
    val name: String,
    val address: String,
    val rssi: Int,
)
