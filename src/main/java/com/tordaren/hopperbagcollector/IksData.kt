/*
 * Holds one parsed frame: its numeric fields, normalized address, phone id and raw text.
 */
package com.tordaren.hopperbagcollector

internal data class IksData(
    val btnKey: Int,
    val btnLong: Int,
    val sleepTimer: Int,
    val hx711: Long,
    val bleNumber: String,
    val phoneId: String,
    val rawData: String,
)
