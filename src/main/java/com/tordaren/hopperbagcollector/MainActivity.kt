package com.tordaren.hopperbagcollector

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun MonitorRow(
    collectorId: String,
    deviceId: String,
    command: String,
    receivedTime: String,
) {
    // The four weights add up to 1.00, so each is that cell's share of the row width. On a 360dp
    // row, for example, the device ID gets 0.31 × 360 ≈ 112dp, and its 4dp end padding comes out
    // of that share.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MonitorValue(
            value = collectorId,
            description = "수집기 ID $collectorId",
            modifier = Modifier
                .weight(0.17f)
                .padding(end = 4.dp),
        )
        MonitorValue(
            value = deviceId,
            description = "기기 ID $deviceId",
            modifier = Modifier
                .weight(0.31f)
                .padding(end = 4.dp),
        )
        MonitorValue(
            value = command,
            description = "전송 명령 $command",
            modifier = Modifier
                .weight(0.20f)
                .padding(end = 4.dp),
            textAlign = TextAlign.Center,
        )
        // This cell has no end padding so it sits flush with the row edge, which its End alignment
        // relies on.
        MonitorValue(
            value = receivedTime,
            description = "수신시간 $receivedTime",
            modifier = Modifier.weight(0.32f),
            textAlign = TextAlign.End,
        )
    }
}

// Single-line, ellipsized cell; the description is exposed to accessibility services.
@Composable
private fun MonitorValue(
    value: String,
    description: String,
    modifier: Modifier,
    textAlign: TextAlign = TextAlign.Start,
) {
    // A single line that never wraps keeps every row the same height. Long IDs are cut off with an
    // ellipsis instead.
    Text(
        text = value,
        modifier = modifier.semantics { contentDescription = description },
        style = MaterialTheme.typography.bodyMedium,
        textAlign = textAlign,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
}

@Composable
private fun DeviceStatusRow(device: DeviceTransmitStatus) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // The weight lets the name take whatever space the status text leaves over. Top
            // alignment keeps the status level with the name's first line if the name wraps.
            Text(
                text = device.bleName,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(device.serverStatus, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = "수신 ${device.lastTime}",
            style = MaterialTheme.typography.bodySmall,
        )
        MeasurementValues(
            btnKey = device.btnKey,
            btnLong = device.btnLong,
            sleepTimer = device.sleepTimer,
            hx711 = device.hx711,
        )
    }
}

@Composable
private fun MeasurementValues(
    btnKey: String,
    btnLong: String,
    sleepTimer: String,
    hx711: String,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        MeasurementPairRow("btnKey $btnKey", "btnLong $btnLong")
        MeasurementPairRow("sleepTimer $sleepTimer", "HX711 $hx711")
    }
}

@Composable
private fun MeasurementPairRow(
    left: String,
    right: String,
) {
    // Equal weights split the row into two halves, so the values line up in columns across both
    // pair rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = left,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = right,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
