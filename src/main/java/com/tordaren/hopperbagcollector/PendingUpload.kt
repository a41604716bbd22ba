/*
 * Repeats IksData's fields and adds an id, the receive time in milliseconds and an attempt count.
 */
package com.tordaren.hopperbagcollector

internal data class PendingUpload(
    val id: String,
    val btnKey: Int,
    val btnLong: Int,
    val sleepTimer: Int,
    val hx711: Long,
    val bleNumber: String,
    val phoneId: String,
    val rawData: String,
    val receivedAtMillis: Long,
    val attemptCount: Int,
)
