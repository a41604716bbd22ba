/*
 * Holds one device's readings and server status as display strings, plus the receive time in
 * milliseconds.
 */
package com.tordaren.hopperbagcollector

internal data class DeviceTransmitStatus(
    val bleName: String,
    val btnKey: String,
    val btnLong: String,
    val sleepTimer: String,
    val hx711: String,
    val serverStatus: String,
    val lastTime: String,
    val receivedAtMillis: Long,
)
