/*
 * Shows the collector's screen: it asks for the needed permissions, starts BleCollectorService,
 * and listens for the service's status broadcasts through a receiver that lives as long as the
 * activity. Each broadcast is routed by its scan-event extra. A scan start clears the scanned
 * list, and a scan hit adds or replaces one entry by address. Any other broadcast updates the
 * status line and, when it carries a meter name and receive time, also a meter row and a reading
 * row. All of this is Compose state, so CollectorScreen redraws as it changes, while the private
 * composables below only lay out the values they are given.
 */
package com.tordaren.hopperbagcollector

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Starts BleCollectorService once the permissions are asked for, and shows what its status
 * broadcasts report: the status line, the meters, the readings and the devices a scan saw.
 */
class MainActivity : ComponentActivity() {
    /**
     * Initial text shown until a broadcast arrives; showStatus overwrites it whenever a broadcast
     * has a status extra.
     */
    private var status by mutableStateOf("서비스 시작 중")
    /**
     * Replaced in onCreate by what CommandSettings.get returns, so the chips and the command
     * column follow that value from the first frame.
     */
    private var commandValue by mutableIntStateOf(CommandSettings.DEFAULT_VALUE)
    // One row per meter, keyed by its display name.
    private val devices = mutableStateMapOf<String, DeviceTransmitStatus>()
    // Keyed by meter and receive time, because a reading is broadcast again when its upload ends.
    private val readingPhones = mutableStateMapOf<Pair<String, Long>, String>()
    /**
     * Kept in order of first sighting, because a repeated address replaces its entry in place;
     * emptied when a scan starts.
     */
    private val scannedDevices = mutableStateListOf<ScannedBleDevice>()

    /**
     * Label and value pairs for the interval chips; a chip is selected only when its value equals
     * commandValue, so a commandValue matching no preset leaves every chip unselected.
     */
    private val commandPresets = listOf(
        "30초" to CommandSettings.THIRTY_SECOND_VALUE,
        "1분" to CommandSettings.ONE_MINUTE_VALUE,
        "5분" to CommandSettings.FIVE_MINUTE_VALUE,
        "10분" to CommandSettings.TEN_MINUTE_VALUE,
    )

    // The service starts whatever the answer: without the permissions it reports that they are
    // needed, and the status line shows it.
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            BleCollectorService.startService(this)
        }

    /**
     * The filter given in onCreate limits this receiver to ACTION_STATUS, and it runs on the main
     * thread, so it writes Compose state directly; a scan-event value not listed here falls
     * through and is ignored.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getStringExtra(BleCollectorService.EXTRA_SCAN_EVENT)) {
                BleCollectorService.SCAN_EVENT_STARTED -> scannedDevices.clear()
                BleCollectorService.SCAN_EVENT_DEVICE -> showScannedDevice(intent)
                // No scan-event extra means a plain status or reading broadcast.
                null -> showStatus(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already highlights the matching chip.
        commandValue = CommandSettings.get(this)
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; registering
        // before the service is started below means its first broadcasts are not lost.
        ContextCompat.registerReceiver(
            this,
            statusReceiver,
            IntentFilter(BleCollectorService.ACTION_STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    CollectorScreen()
                }
            }
        }

        // Only permissions not yet granted are requested; when none are missing the service starts
        // at once and no dialog appears.
        val missing = requiredPermissions().filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            BleCollectorService.startService(this)
        } else {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(statusReceiver)
        super.onDestroy()
    }

    // The Bluetooth ones are those that BleCollectorService checks; notifications are asked for
    // too, but the service runs without them.
    private fun requiredPermissions(): List<String> = buildList {
        // From API 31 scanning needs the runtime Bluetooth permissions; earlier versions need fine
        // location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun showStatus(intent: Intent) {
        // A broadcast without a status extra returns here and changes nothing; since status is set
        // before the reading check, every reading broadcast also refreshes the status line.
        status = intent.getStringExtra(BleCollectorService.EXTRA_STATUS) ?: return
        val bleName = intent.getStringExtra(BleCollectorService.EXTRA_BLE_NAME)
        val receivedAtMillis = intent.getLongExtra(BleCollectorService.EXTRA_RECEIVED_AT_MS, -1L)
        // Only the broadcasts of a reading carry its receive time.
        if (bleName == null || receivedAtMillis < 0) return
        // The meter's whole row is replaced, so an extra missing from a later broadcast shows as
        // "-" rather than keeping the earlier value.
        devices[bleName] = DeviceTransmitStatus(
            bleName = bleName,
            btnKey = intent.getStringExtra(BleCollectorService.EXTRA_BTN_KEY) ?: "-",
            btnLong = intent.getStringExtra(BleCollectorService.EXTRA_BTN_LONG) ?: "-",
            sleepTimer = intent.getStringExtra(BleCollectorService.EXTRA_SLEEP_TIMER) ?: "-",
            hx711 = intent.getStringExtra(BleCollectorService.EXTRA_HX711) ?: "-",
            serverStatus = intent.getStringExtra(BleCollectorService.EXTRA_SERVER) ?: "-",
            lastTime = formatTime(receivedAtMillis),
            receivedAtMillis = receivedAtMillis,
        )
        // A repeat broadcast with the same name and time overwrites the phone of its entry instead
        // of adding a row; a new time adds a row, and nothing here ever removes one.
        readingPhones[bleName to receivedAtMillis] =
            intent.getStringExtra(BleCollectorService.EXTRA_PHONE) ?: "-"
    }

    private fun showScannedDevice(intent: Intent) {
        // A hit without an address is dropped by the return inside this call; a missing name
        // becomes empty and is shown with the no-name label, and a missing RSSI reads as 0.
        val device = ScannedBleDevice(
            name = intent.getStringExtra(BleCollectorService.EXTRA_SCAN_NAME) ?: "",
            address = intent.getStringExtra(BleCollectorService.EXTRA_SCAN_ADDRESS) ?: return,
            rssi = intent.getIntExtra(BleCollectorService.EXTRA_SCAN_RSSI, 0),
        )
        // Match by address: hits A, B, then A again leave the order A, B with A's newer RSSI.
        val index = scannedDevices.indexOfFirst { it.address == device.address }
        if (index >= 0) scannedDevices[index] = device else scannedDevices.add(device)
    }

    /**
     * 24-hour clock in the device's default locale and time zone; the date is dropped, so readings
     * from different days at the same clock time look alike.
     */
    private fun formatTime(millis: Long): String =
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(millis))

    @Composable
    private fun CollectorScreen() {
        // Every row is composed at once inside one scrolling Column, not a lazy list, and the
        // lists only grow until a scan start or process end.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
            Text(status, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(8.dp))
            Row {
                // Both buttons only call into the service; the screen learns the outcome from
                // later broadcasts.
                Button(onClick = { BleCollectorService.manualScan(this@MainActivity) }) {
                    Text("수동 검색")
                }
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = { BleCollectorService.stopService(this@MainActivity) }) {
                    Text("수집 중지")
                }
            }

            SectionTitle("측정 주기")
            Row {
                // A click hands the value to CommandSettings.set and then updates commandValue,
                // which recomposes the chips and the command column of every reading row.
                commandPresets.forEach { (label, value) ->
                    FilterChip(
                        selected = value == commandValue,
                        onClick = {
                            CommandSettings.set(this@MainActivity, value)
                            commandValue = value
                        },
                        label = { Text(label) },
                        modifier = Modifier.padding(end = 8.dp),
                    )
                }
            }

            SectionTitle("측정기")
            // A sorted copy is made on each recomposition, so the meter with the newest reading is
            // listed first.
            devices.values.sortedByDescending { it.receivedAtMillis }.forEach { device ->
                DeviceStatusRow(device)
                HorizontalDivider()
            }

            SectionTitle("수신 기록")
            // Formatted once per composition and shown on every row, so all readings display the
            // current command, not the one in effect when each arrived.
            val command = CommandSettings.formatCommand(commandValue)
            // Newest reading first: a reading at 10:00:05 is listed above one at 10:00:01
            // whichever meter sent it.
            readingPhones.entries.sortedByDescending { it.key.second }.forEach { (key, phone) ->
                MonitorRow(
                    collectorId = phone,
                    deviceId = key.first,
                    command = command,
                    receivedTime = formatTime(key.second),
                )
            }

            SectionTitle("검색된 장치")
            scannedDevices.forEach { device ->
                Text(
                    text = "${device.name.ifEmpty { "(이름 없음)" }}  ${device.address}  ${device.rssi} dBm",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * The 16 dp top padding is what separates one section from the one above it.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * The column weights 0.17, 0.31, 0.20 and 0.32 add up to 1, so the four cells share the full row
 * width in those proportions.
 */
@Composable
private fun MonitorRow(
    collectorId: String,
    deviceId: String,
    command: String,
    receivedTime: String,
) {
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
    // The name takes whatever width is left, which pushes the server status to the right edge;
    // below it come the receive time and the four measurements.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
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
    // Lays the four values out as two rows of two labelled pairs.
    Column(modifier = Modifier.fillMaxWidth()) {
        MeasurementPairRow("btnKey $btnKey", "btnLong $btnLong")
        MeasurementPairRow("sleepTimer $sleepTimer", "HX711 $hx711")
    }
}

/**
 * Both halves have weight 1 and so get equal width, with the left text's 8 dp end padding as the
 * gap between them.
 */
@Composable
private fun MeasurementPairRow(
    left: String,
    right: String,
) {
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
